package com.velvorix.RDF_Viewer;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Stand-in for the plug-in interface of the host RDF_Viewer, which can't be had here: what the
 * host calls on a plug-in.
 */
public interface Plugin {
	void init1(String name, Element config, Properties userSessionState) throws Exception;

	void init2(RDFViewerComponent mainComponent) throws Exception;

	void shutdown();
}
