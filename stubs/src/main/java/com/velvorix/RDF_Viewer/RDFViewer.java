package com.velvorix.RDF_Viewer;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.JFrame;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

import com.velvorix.dmo_project.Controller;

/**
 * Stand-in launcher for the host RDF_Viewer, which can't be had here. It does the host's part for
 * the DMO project plug-in and no more: session state from ~/.rdf_viewer_session.properties, the
 * plug-in's start and shutdown, and a window. An internal user unless started with
 * -Drdfviewer.internalUser=false.
 */
public class RDFViewer {
	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		File sessionFile = new File(System.getProperty("user.home"), ".rdf_viewer_session.properties");
		Properties userSessionState = new Properties();
		if (sessionFile.exists()) {
			try (InputStream in = new FileInputStream(sessionFile)) {
				userSessionState.load(in);
			}
		}

		RDFViewerComponent mainComponent = new RDFViewerComponent(
				Boolean.parseBoolean(System.getProperty("rdfviewer.internalUser", "true")));
		Plugin plugin = new Controller();
		plugin.init1("DMO Project", null, userSessionState);
		plugin.init2(mainComponent);

		JFrame frame = new JFrame("RDF_Viewer");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				plugin.shutdown();
				try (OutputStream out = new FileOutputStream(sessionFile)) {
					userSessionState.store(out, "RDF_Viewer session state");
				} catch (IOException e1) {
					Logger.getLogger(RDFViewer.class).error("Could not save session state", e1);
				}
			}
		});
		frame.add(mainComponent);
		frame.setSize(1280, 800);
		frame.setVisible(true);
	}
}
