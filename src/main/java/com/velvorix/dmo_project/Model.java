package com.velvorix.dmo_project;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.renderer.MDContext;
import com.velvorix.rdf_psf_lite.util.WgsRectangle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class Model {
	/**
	 * In 1e-5 degree units: 100 is 0.001 degrees.
	 */
	private static final int SEARCH_RADIUS_NTU = 100; // image to GPS coordinate match radius
	private static final String FILE_ROOT_DIR_KEY = "dmo_project.fileRootDir"; // session state

	Map map;
	Controller controller;
	boolean showDmoTrace;
	String fileRootDir = "";
	Properties userSessionState;

	/**
	 * Index of GPS point positions by interleaved x/y identifier.
	 */
	private TreeMap<Long, ArrayList<Integer>> gpsPointsXYIdIndex;

	/**
	 * GPS traces.
	 */
	private List<GPSPoint> gpsPointsSortedBySeq;

	/**
	 * Bounding area of GPS traces.
	 */
	double minX, maxX, minY, maxY;

	/**
	 * Index from 0 in GPS points.
	 * This is a list position index that has nothing to do with the points' ids or seq numbers,
	 * it is a convenience for implementing next/previous picture operations.
	 */
	private int itsCurrentGPSPoint = 0;

	public Model(Controller controller, Properties userSessionState, Map map) throws Exception {
		this.controller = controller;
		this.map = map;
		this.userSessionState = userSessionState;
		this.fileRootDir = userSessionState.getProperty(FILE_ROOT_DIR_KEY, this.fileRootDir);
		this.gpsPointsSortedBySeq = new ArrayList<GPSPoint>();
		this.gpsPointsXYIdIndex = new TreeMap<Long, ArrayList<Integer>>();
	}

	/**
	 * Read both GWS and images.
	 * @throws Exception as is IO
	 */
	public void readGwsTraceAndAudioAndImages(String projDir) throws Exception {
		// Inverted extremes so the first point sets all four bounds; maxX staying -180 tells
		// Controller that nothing was loaded.
		this.minX = 180;
		this.minY = 90;
		this.maxX = -180;
		this.maxY = -90;		
		// Fresh containers so a reload does not mix with the previous project.
		this.gpsPointsXYIdIndex = new TreeMap<Long, ArrayList<Integer>>();
		this.gpsPointsSortedBySeq = new ArrayList<GPSPoint>();
		appendGwsTraceAndAudioAndImages(projDir);
	}
		
	public void appendGwsTraceAndAudioAndImages(String projDir) throws Exception {
		int nPoints = 0;
		String dir = projDir + "/gps";

		File [] gpsFiles = new File(dir).listFiles();
		if (gpsFiles == null) {
			/* See if the user selected a directory of projects */
			File [] allFiles = new File(projDir).listFiles();
			// If there is no gps folder, the directory is taken as a folder of projects, but only
			// when its first entry has a gps subfolder.
			if (allFiles != null && allFiles.length > 0 && new File(allFiles[0] + "/gps").exists()) {
				/* Load all projects, recursively */
				for (File newProjDir: allFiles) {
					appendGwsTraceAndAudioAndImages(newProjDir.getAbsolutePath());
				}
				return;
			} else {
				/* Throw error */
				throw new Exception("Error: Directory " + dir + " doesn't exist");
			}
		}		
		for (File gpsFile : gpsFiles) {
			String filePath = gpsFile.getAbsolutePath();
			// Any path containing "arcas" is read too, whatever its extension.
			if (filePath.indexOf("arcas") >= 0 || filePath.endsWith(".gps")) {
				this.controller.logger.info("Reading gps trace file " + filePath + "...");
				try (BufferedReader is = new BufferedReader(new InputStreamReader(new FileInputStream(filePath)))) {
					String line;
					while ((line = is.readLine()) != null) {
						StringTokenizer stk = new StringTokenizer(line, ",");
						// Line format: lon,lat,heading in degrees. Points at exactly 0,0 are
						// skipped as invalid.
						double lon = Double.parseDouble(stk.nextToken());
						double lat = Double.parseDouble(stk.nextToken());

						/* Check GPS coordinates for validity */
						if (lon == 0 && lat == 0) continue;
						double headingNMEA = Double.parseDouble(stk.nextToken());

						/* Store GPS point */
						Long id = createXYIdWgs(lon, lat);
						if (!gpsPointsXYIdIndex.containsKey(id)) gpsPointsXYIdIndex.put(id, new ArrayList<Integer>());
						gpsPointsXYIdIndex.get(id).add(gpsPointsSortedBySeq.size());
						nPoints++;
						gpsPointsSortedBySeq.add(new GPSPoint(lon, lat, headingNMEA));
						if (lat < this.minY) this.minY = lat;
						if (lon < this.minX) this.minX = lon;
						if (lat > this.maxY) this.maxY = lat;
						if (lon > this.maxX) this.maxX = lon;
					}
				}
			}
		}

		this.controller.logger.info("Got " + nPoints + " points from GWS GPS file, bounding rectangle x = " + minX + " - " + maxX + ", y = " + minY + " - " + maxY);

		/* Attach images and audios to closest GPS points */
		try {
			// Image and audio errors are reported but do not undo the points already read.
			attachImageOrAudio(projDir, true);
		} catch (Exception e1) {
			controller.showMessageBox("Error loading DMO project image or audio files for\n" + projDir + "\nContinuing without them.", e1);
		}
		try {
			attachImageOrAudio(projDir, false);
		} catch (Exception e1) {
			controller.showMessageBox("Error loading DMO project image or audio files for\n" + projDir + "\nContinuing without them.", e1);
		}
	}

	public void attachImageOrAudio(String projDir, boolean images) throws Exception {
		int nImages = 0;
		int nNoMatches = 0;
		String dir = projDir + "/" + (images ? "images" : "audio");

		/* Find matching GPS points */
		File [] dateDirs = new File(dir).listFiles();
		if (dateDirs == null) throw new Exception("Found no " + (images ? "image" : "audio") + " files");
		for (File dateDir : dateDirs) {
			String fPath = dateDir.getAbsolutePath() + "/MENU";
			this.controller.logger.info("Reading " + (images ? "image" : "audio") + " directory " + fPath + "...");
			try (BufferedReader is = new BufferedReader(new InputStreamReader(new FileInputStream(fPath)))) {
				String line;
				while ((line = is.readLine()) != null) {
					// MENU line format: lat|lon|heading|unused|path, lat before lon, with
					// coordinates in 1e-5 degree integers; e.g. 5012345 gives 50.12345.
					StringTokenizer stk = new StringTokenizer(line, "|");
					double lat, lon, headingNMEA;
					try {
						lat = Integer.parseInt(stk.nextToken()) / 100000.0;
						lon = Integer.parseInt(stk.nextToken()) / 100000.0;

						/* Check GPS coordinates for validity */
						if (lon == 0 && lat == 0) continue;
						headingNMEA = Integer.parseInt(stk.nextToken());
					} catch (NumberFormatException e1) {
						this.controller.logger.warn("Ignoring invalid " + (images ? "image" : "audio") + " GPS coordinate in line '" + line + "'");
						continue;
					}					
					stk.nextToken(); // skip unused field
					String picturePath = stk.nextToken();

					/* Compute physical location of image or audio file */
					int im = picturePath.indexOf(images ? "images" : "audio") + (images ? 7 : 6);
					// Keeps the path after "images/" (7 characters) or "audio/" (6) and rebases it
					// under this project's folder.
					picturePath = dir + "/" + picturePath.substring(im);
					nImages++;

					/* Find matching point */
					int bestMatch = getClosestGPSPointWgs(lon, lat, headingNMEA, SEARCH_RADIUS_NTU);
					// Each file goes to one point only; a later file matched to the same point
					// replaces the earlier one.
					if (bestMatch < 0) {
						this.controller.logger.warn("Unmatched " + (images ? "image" : "audio") + " " + lon + " " + lat + " " + headingNMEA + " " + picturePath);
						nNoMatches++;
						continue;
					}

					/* Attach to match */
					if (images) getGPSPointBySeq(bestMatch).attachImage(picturePath);
					else        getGPSPointBySeq(bestMatch).attachAudio(picturePath);
				}
			}
		}

		this.controller.logger.info("Attached " + nImages + " " + (images ? "images" : "audios") + " to GPS points (" + nNoMatches + " unmatched)");
	}


	public GPSPoint getGPSPointBySeq(int i) {
		return this.gpsPointsSortedBySeq.get(i);
	}

	/**
	 * Finds the GPS point closest to the given position and heading.
	 * 
	 * @param lon Longitude of test point
	 * @param lat Latitude of test point
	 * @param headingNMEA Heading of test point, or Integer.MAX_VALUE for any heading
	 * @param matchRadius Only match points departure from test point by +- match radius
	 * @return Index of best matching point, or -1 if none matches
	 */
	private int getClosestGPSPointWgs(double lon, double lat, double headingNMEA, double matchRadius) {
		/* Convert match radius to degrees like the test coordinates */
		matchRadius /= 100000; 

		double bestDist = Double.MAX_VALUE;
		int bestMatch = -1;

		/* Loop over all match points that are within the
           bounding rect around the test coordinates */
		Iterator<ArrayList<Integer>> it = getGPSPointsInRectFilterWgs(lon - matchRadius, lat - matchRadius, lon + matchRadius, lat + matchRadius,
				1 /* No enlargement */);
		while (it.hasNext()) {
			Iterator<Integer> it2 = it.next().iterator();
			while (it2.hasNext()) {
				int i = it2.next();
				// dx is scaled by cos(lat) so east-west offsets compare with north-south ones;
				// e.g. at 60 degrees latitude it is halved.
				GPSPoint p = getGPSPointBySeq(i);

				/* Compute departure dx, dy */
				double dx = (p.x - lon) * getGridSizeXReductionWgs(lat);
				double dy = p.y - lat;

				/* Compute departure dh */
				double dh = (headingNMEA == Integer.MAX_VALUE ? 0 : Math.abs(p.headingNMEA - headingNMEA));
				// Wraps to the shorter turn: 350 against 10 gives 20.
				if (dh > 180) dh = 360 - dh;

				/* Special check for dx */
				if (Math.abs(dx) > matchRadius) continue;

				/* Special check for dy */
				if (Math.abs(dy) > matchRadius) continue;

				/* Special check for dh */
				if (dh > 90) continue;

				/* Compute weighted distance */
				double dist = dx * dx + dy * dy + dh * dh / 100;

				/* Store best point for test point */
				if (dist < bestDist) {
					// Inside the radius the position terms stay below about 2e-6, while 1 degree
					// of heading adds 0.01, so heading mostly decides. Ties keep the first
					// candidate found.
					bestDist = dist;
					bestMatch = i;
				}
			}
		}

		return bestMatch;
	}

	public Iterator<ArrayList<Integer>> getGPSPointsInRectFilter(WgsRectangle rect, double enlargeFactor) {
		return getGPSPointsInRectFilterWgs(rect.left, rect.bottom, rect.right, rect.top, enlargeFactor);
	}

	/**
	 * Returns the index entries whose identifiers lie in the range covering the given rectangle.
	 * 
	 * @param enlargeFactor Enlarges the given rectangle around its center.
	 *                      A factor of > 1 therefore results in a queried rectangle larger than the given rect.
	 */
	public Iterator<ArrayList<Integer>> getGPSPointsInRectFilterWgs(double xMin, double yMin, double xMax, double yMax, double enlargeFactor) {
		/* Get from and to identifiers */
		double plusX = (xMax - xMin) * (enlargeFactor - 1) * 0.5;
		double plusY = (yMax - yMin) * (enlargeFactor - 1) * 0.5;
		// enlargeFactor 1 adds nothing; 1.5 adds a quarter of the width and height on each side.
		long fromId = createXYIdWgs(xMin - plusX, yMin - plusY);
		long toId = createXYIdWgs(xMax + plusX, yMax + plusY);

		/* Get bit mask of low bits of identifiers that may vary between to and from bounding area indices */
		int b;
		// Finds the highest bit where the two corner ids differ; if they are equal, b ends at -1
		// and the mask is 0.
		for (b = 64 - 1; b>=0; b--) {
			if (((fromId >> b) & 1) != ((toId >> b) & 1)) break; 
		}
		long mask = (1L << (b + 1)) - 1;

		/* Normalize from and to identifiers */
		fromId = (fromId >> (b + 1)) << (b + 1);                
		// Widens to the whole interleaved block that holds both corners, e.g. from 1010 and to
		// 1100 become 1000 and 1111. This is a superset of the rectangle, so callers must still
		// check coordinates.
		toId = toId | mask;

		/* Query index */
		return this.gpsPointsXYIdIndex.subMap(fromId, toId + 1).values().iterator();
	}

	public void setCurrentGPSPoint(int screenX, int screenY) throws Exception {
		/* Translate mouse pos to map coordinates */
		MDContext mdContext = this.controller.getMainComponent().getMapComponent().getCurrentMDContext();
		double[] lonLat = new double[2];
		mdContext.screenToMap(screenX, screenY, lonLat);
		int p = getClosestGPSPointWgs(lonLat[0], lonLat[1],
				Integer.MAX_VALUE /* any heading direction */, SEARCH_RADIUS_NTU);
		// Searches within 0.001 degrees of the click, ignoring heading.
		if (p < 0) throw new Exception("Coulndn't find close GPS trace point");
		setCurrentGPSPoint(p);		
		GPSPoint point = getGPSPointBySeq(p);
		// Moves forward to the first point with a picture, and stops when setNextPicture no longer
		// moves the index at the end of the trace.
		while (point != null && point.picturePath == null) {
			int before = this.itsCurrentGPSPoint;
			setNextPicture(1);
			if (this.itsCurrentGPSPoint == before) break; // end of trace reached
			point = getCurrentGPSPoint();
		}
	}
	
	public GPSPoint getCurrentGPSPoint() {
		if (this.itsCurrentGPSPoint >= 0 && this.itsCurrentGPSPoint < this.gpsPointsSortedBySeq.size())
			return this.gpsPointsSortedBySeq.get(this.itsCurrentGPSPoint);
		else return null;
	}
	
	public void setCurrentGPSPoint(int i) {
		this.itsCurrentGPSPoint = i;
		this.controller.logger.info("GPS pos " + i + " of " + this.gpsPointsSortedBySeq.size());
	}
		
	public void setNextPicture(int steps) {
		int i = this.itsCurrentGPSPoint;
		// Each step moves to the next point with a picture or audio; an audio point ends the
		// stepping early, and the rest of the steps are dropped.
		for (int s = 0; s < steps; s++) {
			i++; // skip current point
			// Never runs past the last index, which is accepted even without media.
			while (i < this.gpsPointsSortedBySeq.size() - 1 
					&& getGPSPointBySeq(i).picturePath == null 
					&& getGPSPointBySeq(i).audioPath == null) 
				i++; // find next point having picture or audio
			// Only reached when starting on the last point, where i has gone one past the end.
			if (i >= this.gpsPointsSortedBySeq.size()) i = this.gpsPointsSortedBySeq.size() - 1; // avoid overflow
			if (getGPSPointBySeq(i).audioPath != null)
				break;
		}
		setCurrentGPSPoint(i);
	}
		
	public void setPreviousPicture(int steps) {
		int i = this.itsCurrentGPSPoint;
		// Mirror of setNextPicture: stops at index 0, and an audio point ends the stepping.
		for (int s = 0; s < steps; s++) {
			i--; // skip current point
			while (i > 0 && getGPSPointBySeq(i).picturePath == null && getGPSPointBySeq(i).audioPath == null) i--; // find previous point having picture or audio
			if (i < 0) i = 0; // avoid underflow
			if (getGPSPointBySeq(i).audioPath != null)
				break;
		}
		setCurrentGPSPoint(i);
	}

	/**
	 * e.g. 1 at the equator, 0.5 at 60 degrees.
	 */
	private static double getGridSizeXReductionWgs(double lat) {
		/* At the equator the longitudinal grid size is the same as the latitudinal grid size.
		 * But the further you move towards the poles, the more we meet longitudinal 
		 * compression of co-ordinates.
		 */
		return Math.abs(Math.cos(lat * Math.PI / 180.0));
	}

	/**
	 * Creates compound x, y identifier by interleaving the bits of the two coordinates.
	 */
	private static long createXYIdWgs(double lon, double lat) {
		/* Convert input coords to 1e-5 degree units, shifted to a non-negative range to avoid sign bits */
		int x = (int) Math.round((lon + 180.0) * 100000.0);
		int y = (int) Math.round((lat + 90.0) * 100000.0);

		// Z-order key: points close together on the map mostly get close ids, so a rectangle maps
		// to one id range. e.g. lon 0, lat 0 gives x 18000000, y 9000000, which fit in 26 bits.
		long xy = 0;
		for (int b = 0; b < 32; b++) {
			xy = xy | (long) ((x >> b) & 1) << (2 * b + 1) 	/* x takes odd xy bits starting with the LSB */
			| (long) ((y >> b) & 1) << (2 * b); 		/* y takes even xy bits starting with the LSB */
		}

		return xy;
	}

	public Map getMap() {
		return this.map;
	}

	public void saveSessionState() {
		this.userSessionState.setProperty(FILE_ROOT_DIR_KEY, this.fileRootDir);
	}
}
