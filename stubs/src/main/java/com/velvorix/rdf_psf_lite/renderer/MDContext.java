package com.velvorix.rdf_psf_lite.renderer;

import com.velvorix.rdf_psf_lite.util.WgsRectangle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * Stand-in for the rendering context of the map library rdf_psf_lite, which can't be had here: a
 * linear mapping of the view rectangle onto a component of the given size, north up, drawing on
 * the Graphics2D of the painting (none outside a painting).
 */
public class MDContext {
	private final WgsRectangle view;
	private final int width, height;
	private final Graphics2D g;

	public MDContext(WgsRectangle view, int width, int height, Graphics2D g) {
		this.view = view;
		this.width = width;
		this.height = height;
		this.g = g;
	}

	public WgsRectangle getCurrentMapViewRect() {
		return view;
	}

	public void screenToMap(int x, int y, double[] lonLat) {
		lonLat[0] = view.left + x * (view.right - view.left) / width;
		lonLat[1] = view.top - y * (view.top - view.bottom) / height;
	}

	public int mapToScreenX(double lon) {
		return (int) Math.round((lon - view.left) * width / (view.right - view.left));
	}

	public int mapToScreenY(double lat) {
		return (int) Math.round((view.top - lat) * height / (view.top - view.bottom));
	}

	/**
	 * Draws a line in the first color and stroke; the heights, the second color and stroke and
	 * the last argument are not used by this stand-in.
	 */
	public void renderLine(double lat1, double lon1, double z1, double lat2, double lon2, double z2,
			Color color, Color color2, Stroke stroke, Stroke stroke2, int options) {
		g.setColor(color);
		g.setStroke(stroke);
		g.drawLine(mapToScreenX(lon1), mapToScreenY(lat1), mapToScreenX(lon2), mapToScreenY(lat2));
	}
}
