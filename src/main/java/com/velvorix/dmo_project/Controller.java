/*
 * Host plugin that creates the model, the map layer and the config panel, and routes user actions
 * between them. init1 must run before init2, since init2 builds the model from the session state
 * that init1 stores. Project loading runs on a separate thread, which reads the traces, turns on
 * drawing and fits the map to the loaded points. The right-click menu and next/previous scrolling
 * each move the model's current point, play its audio, show its picture and mark it on the map.
 * shutdown writes the project directory back into the session state.
 */
package com.velvorix.dmo_project;

import com.velvorix.RDF_Viewer.Plugin;
import com.velvorix.RDF_Viewer.RDFViewerComponent;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.util.Properties;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class Controller implements Plugin, Runnable {
	
	private RDFViewerComponent mainComponent;	// GUI
	private Model model;						// Data Model
	private ConfigPanel configPanel;	// Configuration Panel
	private String name;						// Plugin name
	private Properties userSessionState;            
	private JScrollPane configScrollPane;           
	private AudioClip lastClip;
	Logger logger;

	public void init1(String name, Element config, Properties userSessionState) throws Exception {
		this.name = name;
		this.userSessionState = userSessionState;
		logger = Logger.getLogger(this.getClass());
		logger.setLevel(Level.ALL);		
	}
	
	public void init2(RDFViewerComponent mainComponent) throws Exception {
		this.mainComponent = mainComponent;
		
		// For other users the model, panel, renderer and menu item are never created and stay
		// null.
		if (!mainComponent.isInternalUser()) {
			return;
		}

		this.model = new Model(this, this.userSessionState, mainComponent.getMap());
		// The renderer registers itself as a map workflow element in its constructor, so no
		// reference to it is kept here.
		new MapRenderer(mainComponent, this.model);
		this.configPanel = new ConfigPanel(this, this.model);
		configPanel.setName(name);
		mainComponent.pluginWindowRegister(configPanel, "Other");
		
		JMenuItem menuItem = new JMenuItem("DMO Photo");
		menuItem.addActionListener(new ActionListener() {			
			public void actionPerformed(ActionEvent e) {
				try {
					// The model throws if no trace point lies within its search radius of the
					// click, and the catch turns that into an error box.
					viewPhoto(mainComponent.getRightClickPopupMenuX(), mainComponent.getRightClickPopupMenuY());					
				} catch (Exception e1) {
					mainComponent.showErrorMessageBox("Error viewing DMO photo", e1);
				}				
			}});		
		mainComponent.getRightClickPopupMenu().add(menuItem);		
	}
	
	private void viewPhoto(int screenX, int screenY) throws Exception {
		/* Scroll to or select picture in map */
		this.model.setCurrentGPSPoint(screenX, screenY);
		
		playAudio();
		
		/* Show config panel */
		this.mainComponent.pluginWindowShow(this.configPanel.getName());
			
		/* Show picture */
		GPSPoint p = this.model.getCurrentGPSPoint();
		configPanel.showPicture(p);
		
		/* Mark selected position */
		if (p != null) mainComponent.getMapComponent().setMarkedPosition(p.x, p.y, true);
	}

	public void redraw() {
		mainComponent.getMapComponent().repaint();
	}

	public void shutdown() {
		if (this.model != null) {
			this.model.saveSessionState();
		}
	}

	public RDFViewerComponent getMainComponent() {
		return mainComponent;
	}

	public void showMessageBox(String text, Throwable e) {
		mainComponent.showErrorMessageBox(text, e);
	}
	
	public void loadDmoProject() throws Exception {
		// Cancelling the dialog returns null and nothing changes; otherwise the entered path is
		// stored before the thread starts, because run reads it from the model.
		String filePath = JOptionPane.showInputDialog(this.mainComponent,
			    "DMO Project Directory",
			    this.model.fileRootDir == null ? "" : this.model.fileRootDir);
		if (filePath != null) {
			this.model.fileRootDir = filePath;
			Thread t = new Thread(this);
			t.setName("DMO Project Loader");
			t.start();
		}
	}

	public void run() {
		try {
			this.model.readGwsTraceAndAudioAndImages(this.model.fileRootDir);
		} catch (Exception e1) {
			showMessageBox("Error loading DMO project GPS traces", e1);
			return;
		}

		try {
			double bboxWidth = this.model.maxX - this.model.minX;
			double bboxHeight = this.model.maxY - this.model.minY;

			// Reading resets maxX to -180, so it keeps that value only when no valid point was
			// read; then the map and display are left as they were.
			if (this.model.maxX != -180) {

				/* Draw loaded GPS traces on map */
				displayDmoTrace(true);

				// A floor of 0.01 degrees keeps the view from collapsing for a single point or a
				// perfectly straight north-south or east-west trace.
				if (bboxWidth < 0.01) bboxWidth = 0.01;
				if (bboxHeight < 0.01) bboxHeight = 0.01;				
				// Adds half the box size on each side, so the view is twice the box: minX 10.00,
				// maxX 10.02 gives width 0.02 and an x range of 9.99 to 10.03.
				mainComponent.getMapComponent().setMapRectangle(
						this.model.minX - bboxWidth / 2, this.model.maxX + bboxWidth / 2, 
						this.model.minY - bboxHeight / 2, this.model.maxY + bboxHeight / 2);
				redraw();
				mainComponent.showInfoMessageBox("DMO project loaded");
			}
		} catch (Exception e1) {
			showMessageBox("Error loading DMO project", e1);
		}		
	}

	public void scrolltoNextPicture(int steps) throws Exception {
		// Each step moves to the next point carrying a picture or audio, and the loop stops early
		// once it lands on a point with audio.
		this.model.setNextPicture(steps);			

		playAudio();
		
		/* Show picture */
		GPSPoint p = this.model.getCurrentGPSPoint();
		configPanel.showPicture(p);
		
		/* Mark selected position */
		if (p != null) mainComponent.getMapComponent().setMarkedPosition(p.x, p.y, true);
	}

	public void scrolltoPreviousPicture(int steps) throws Exception {
		this.model.setPreviousPicture(steps);	
		
		playAudio();
		
		/* Show picture */
		GPSPoint p = this.model.getCurrentGPSPoint();
		configPanel.showPicture(p);
		
		/* Mark selected position */
		if (p != null) mainComponent.getMapComponent().setMarkedPosition(p.x, p.y, true);
	}

	/**
	 * Plays only when the current point has audio, stopping the previous clip kept in lastClip.
	 */
	private void playAudio() throws MalformedURLException {
		GPSPoint p = this.model.getCurrentGPSPoint();
		if (p != null && p.audioPath != null) {
			// Stopping the previous clip keeps two recordings from playing over each other; a
			// point without audio leaves any clip already playing untouched.
			if (lastClip != null) lastClip.stop();
			lastClip = Applet.newAudioClip(new File(p.audioPath).toURL());
			lastClip.play();
		}
	}

	public void displayDmoTrace(boolean on) {
		this.model.showDmoTrace = on;
		// Keeps the check box in step when the trace is turned on by run rather than by the user.
		configPanel.showDmoTraceChkBox.setSelected(on);
		redraw();
	}
}
