package com.velvorix.dmo_project;

import com.velvorix.RDF_Viewer.RDFViewerComponent;
import com.velvorix.rdf_psf_lite.renderer.MDContext;
import com.velvorix.rdf_psf_lite.renderer.MDWorkflowElement;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Registers GPS traces as map layer.
 *
 */
public class MapRenderer implements MDWorkflowElement {
	
	private static final Stroke STROKE = new BasicStroke(1);
	private Model model;

	public MapRenderer(RDFViewerComponent mainComponent, Model model) {
		this.model = model;
		mainComponent.getMapComponent().addWorkflowElement(this, 300);
	}

	public void render(MDContext context) throws Exception {
		if (!this.model.showDmoTrace)
			return;

		// A factor of 1.5 adds a quarter of the view width and height on each side. The index
		// range may also hold points outside it, and these are drawn as well.
		Iterator<ArrayList<Integer>> it = this.model.getGPSPointsInRectFilter(context.getCurrentMapViewRect(), 
				1.5 /* Enlarge map view rect to avoid visual snags with map scrolling */);
		while (it.hasNext()) {
			Iterator<Integer> it2 = it.next().iterator();
			while (it2.hasNext()) {
				int i = it2.next();
				GPSPoint p = this.model.getGPSPointBySeq(i);
				// Draws a tick 8e-5 degrees long along the heading, clockwise from north: 0 points
				// toward +y and 90 toward +x.
				double headingRad = Math.PI * p.headingNMEA / 180;
				double dx = 8 * Math.sin(headingRad) / 100000;
				double dy = 8 * Math.cos(headingRad) / 100000;
				// renderLine takes latitude before longitude, hence y before x.
				context.renderLine(
						p.y, p.x, 0, p.y + dy, p.x + dx, 0,
						Color.BLUE, null, STROKE, null,
						0);
			}
		}
	}
}
