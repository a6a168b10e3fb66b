/*
 * Puts the map component and a tab pane of plug-in windows side by side; a right press on the map
 * stores its position and opens the popup menu, and message boxes are modal dialogs.
 */
package com.velvorix.RDF_Viewer;

import com.velvorix.rdf_psf_lite.Map;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Stand-in for the main component of the host RDF_Viewer, which can't be had here: the map
 * component, the registered plug-in windows as tabs beside it, the map's right-click menu and
 * message boxes.
 */
public class RDFViewerComponent extends JPanel {
	private static final long serialVersionUID = 1L;

	private final boolean internalUser;
	private final Map map = new Map();
	private final MapComponent mapComponent = new MapComponent();
	private final JTabbedPane pluginWindows = new JTabbedPane();
	private final JPopupMenu rightClickPopupMenu = new JPopupMenu();
	private int rightClickPopupMenuX, rightClickPopupMenuY;

	public RDFViewerComponent(boolean internalUser) {
		super(new BorderLayout());
		this.internalUser = internalUser;
		mapComponent.setPreferredSize(new Dimension(800, 700));
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, mapComponent, pluginWindows);
		split.setResizeWeight(0.6);
		add(split);
		mapComponent.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					rightClickPopupMenuX = e.getX();
					rightClickPopupMenuY = e.getY();
					rightClickPopupMenu.show(mapComponent, e.getX(), e.getY());
				}
			}
		});
	}

	public boolean isInternalUser() {
		return internalUser;
	}

	public Map getMap() {
		return map;
	}

	public MapComponent getMapComponent() {
		return mapComponent;
	}

	public void pluginWindowRegister(JPanel panel, String category) {
		pluginWindows.addTab(panel.getName(), new JScrollPane(panel));
	}

	public void pluginWindowShow(String name) {
		pluginWindows.setSelectedIndex(pluginWindows.indexOfTab(name));
	}

	public JPopupMenu getRightClickPopupMenu() {
		return rightClickPopupMenu;
	}

	public int getRightClickPopupMenuX() {
		return rightClickPopupMenuX;
	}

	public int getRightClickPopupMenuY() {
		return rightClickPopupMenuY;
	}

	public void showErrorMessageBox(String text, Throwable e) {
		JOptionPane.showMessageDialog(this, text + "\n" + e, "Error", JOptionPane.ERROR_MESSAGE);
	}

	public void showInfoMessageBox(String text) {
		JOptionPane.showMessageDialog(this, text);
	}
}
