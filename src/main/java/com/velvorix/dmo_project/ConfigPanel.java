/*
 * Builds a vertical Swing panel holding a button that asks the controller to load projects, a
 * check box that turns trace drawing on and off through the controller, two instruction labels,
 * and a photo panel. Exceptions raised by the load button are shown in the controller's error box
 * and are not passed on. showPicture passes the selected point's picture path to the photo panel.
 */
package com.velvorix.dmo_project;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ConfigPanel extends JPanel {
	
	private static final long serialVersionUID = 1L;
	
	private Controller controller;
	private PhotoPanel photoPanel;

	/**
	 * Package-visible so that Controller.displayDmoTrace can set its state when the trace is
	 * switched on by code rather than by a click.
	 */
	JCheckBox showDmoTraceChkBox;

	public ConfigPanel(Controller controller, Model model) {
		this.controller = controller;
		
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		/* Load DMO Project */
		JButton setRootDirectoryButton = new JButton("Load DMO Project(s)");
		setRootDirectoryButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					controller.loadDmoProject();
				} catch (Exception e1) {
					controller.showMessageBox("Error loading DMO project", e1);
				}				
			}				
		});
		add(setRootDirectoryButton);

		/* Check box show DMO trace */
		showDmoTraceChkBox = new JCheckBox("Display DMO Trace", false);
		showDmoTraceChkBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.displayDmoTrace(showDmoTraceChkBox.isSelected());
			}				
		});
		add(showDmoTraceChkBox);
		
		/* Instructions */
		add(new JLabel("Right-Click im map: Jump to DMO trace point"));
		add(new JLabel("Mouse wheel: Next/previous photo"));
		
		/* Photo */
		photoPanel = new PhotoPanel(controller);
		add(photoPanel);
	}	

	/**
	 * Shows the picture attached to the given GPS point, or clears it if there is none.
	 */
	public void showPicture(GPSPoint p) throws Exception {
		// A null point or a point with no attached picture both pass null, which the photo panel
		// receives as "nothing to show".
		String filePath = (p == null ? null : p.picturePath);
		if (photoPanel != null) photoPanel.showPicture(filePath);
	}

}
