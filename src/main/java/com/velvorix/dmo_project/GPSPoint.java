/*
 * Holds one trace point: longitude x, latitude y, heading in degrees clockwise from north, and
 * picture and audio paths, which are null until matched.
 */
package com.velvorix.dmo_project;

class GPSPoint {
	public double x;
	public double y;
	public double headingNMEA;
	public String picturePath;
	public String audioPath;
	
	public GPSPoint(double x, double y, double headingNMEA) {
		this.x = x;
		this.y = y;
		this.headingNMEA = headingNMEA;
	}
	
	public void attachImage(String picturePath) {
		this.picturePath = picturePath;
	}
	
	public void attachAudio(String audioPath) {
		this.audioPath = audioPath;
	}
}
