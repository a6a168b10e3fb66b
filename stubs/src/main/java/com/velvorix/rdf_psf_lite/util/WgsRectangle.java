package com.velvorix.rdf_psf_lite.util;

/**
 * Stand-in for the rectangle in degrees of the map library rdf_psf_lite, which can't be had here.
 */
public class WgsRectangle {
	public double left, bottom, right, top;

	public WgsRectangle(double left, double bottom, double right, double top) {
		this.left = left;
		this.bottom = bottom;
		this.right = right;
		this.top = top;
	}
}
