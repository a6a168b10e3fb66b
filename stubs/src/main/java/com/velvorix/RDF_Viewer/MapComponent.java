/*
 * Paints white, then each layer in ascending layer number, logging and skipping any layer that
 * throws, then a red 12-pixel circle at the marked position; the view starts as the whole globe.
 */
package com.velvorix.RDF_Viewer;

import com.velvorix.rdf_psf_lite.renderer.MDContext;
import com.velvorix.rdf_psf_lite.renderer.MDWorkflowElement;
import com.velvorix.rdf_psf_lite.util.WgsRectangle;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

/**
 * Stand-in for the map component of the host RDF_Viewer, which can't be had here. It draws no
 * map: a plain background, the registered layers in layer order and the marked position, over a
 * view rectangle in degrees.
 */
public class MapComponent extends JComponent {
	private static final long serialVersionUID = 1L;

	private WgsRectangle view = new WgsRectangle(-180, -90, 180, 90);
	private final TreeMap<Integer, List<MDWorkflowElement>> layers = new TreeMap<Integer, List<MDWorkflowElement>>();
	private double[] markedPosition;

	public void setMapRectangle(double minLon, double maxLon, double minLat, double maxLat) {
		view = new WgsRectangle(minLon, minLat, maxLon, maxLat);
		repaint();
	}

	public void addWorkflowElement(MDWorkflowElement element, int layer) {
		layers.computeIfAbsent(layer, k -> new ArrayList<MDWorkflowElement>()).add(element);
	}

	public void setMarkedPosition(double lon, double lat, boolean on) {
		markedPosition = on ? new double[] { lon, lat } : null;
		repaint();
	}

	public MDContext getCurrentMDContext() {
		return new MDContext(view, getWidth(), getHeight(), null);
	}

	protected void paintComponent(Graphics g) {
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, getWidth(), getHeight());
		MDContext context = new MDContext(view, getWidth(), getHeight(), (Graphics2D) g);
		for (List<MDWorkflowElement> elements : layers.values()) {
			for (MDWorkflowElement element : elements) {
				try {
					element.render(context);
				} catch (Exception e) {
					Logger.getLogger(getClass()).error("Map layer failed", e);
				}
			}
		}
		if (markedPosition != null) {
			g.setColor(Color.RED);
			g.drawOval(context.mapToScreenX(markedPosition[0]) - 6, context.mapToScreenY(markedPosition[1]) - 6, 12, 12);
		}
	}
}
