package com.velvorix.rdf_psf_lite.renderer;

/**
 * Stand-in for a map layer of the map library rdf_psf_lite, which can't be had here: the map
 * component calls render on each layer when it paints.
 */
public interface MDWorkflowElement {
	void render(MDContext context) throws Exception;
}
