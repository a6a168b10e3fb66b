package com.velvorix.rdf_psf_lite;

/**
 * Stand-in for the map data of the map library rdf_psf_lite, which can't be had here. The
 * plug-in only holds it, so it holds nothing.
 */
public class Map {
}
