/*
 * Writes a small project by hand and loads it straight into a Model, without a host, to check how
 * MENU entries are matched to trace points and how stepping moves the current point. The trace and
 * both MENU files are rewritten in the temporary root before each test, and every check reads
 * loaded points by their sequence number.
 */
package com.velvorix.dmo_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules that loading and stepping rest on. */
public class ModelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String dir;
	private Model model;

	/**
	 * Points 0.01 degrees apart: 0 none, 1 photo, 2 none (same place as 1, heading 100), 3 audio,
	 * 4 photo, 5 none.
	 */
	@Before
	public void setUp() throws Exception {
		dir = tmp.getRoot().getPath();
		ControllerTest.write(new File(dir, "gps/trace.gps"),
				"8.00,50,0\n0,0,0\n8.01,50,10\n8.01,50,100\n8.02,50,0\n8.03,50,0\n8.04,50,0\n");
		// c lies 0.0009 and b 0.0011 degrees of latitude off point 4.
		ControllerTest.write(new File(dir, "images/d1/MENU"), "bad|line\n"
				+ "5000000|801000|350|x|/survey/images/d1/a.png\n"
				+ "5000090|803000|0|x|/survey/images/d1/c.png\n"
				+ "5000110|803000|0|x|/survey/images/d1/b.png\n");
		ControllerTest.write(new File(dir, "audio/d1/MENU"), "5000000|802000|0|x|/survey/audio/d1/s.wav\n");
		Controller controller = new Controller();
		controller.init1("DMO Project", null, new Properties());
		model = new Model(controller, new Properties(), null);
		model.readGwsTraceAndAudioAndImages(dir);
	}

	@Test
	public void closestPointMatchKeepsRadiusAndWrapsHeading() {
		assertEquals(dir + "/images/d1/a.png", model.getGPSPointBySeq(1).picturePath);  // 350 is 20 from 10
		assertNull(model.getGPSPointBySeq(2).picturePath);
		assertEquals(dir + "/images/d1/c.png", model.getGPSPointBySeq(4).picturePath);  // b is 0.0011 away
	}

	@Test
	public void menuPathsTakenUnderProjectAndInvalidLinesSkipped() {
		assertEquals(dir + "/audio/d1/s.wav", model.getGPSPointBySeq(3).audioPath);
		assertEquals(8.0, model.minX, 0);  // 0,0 skipped; the bad MENU line did not stop the rest
	}

	@Test
	public void steppingStopsAtAudioPointsAndTraceEnds() {
		// Each count is large enough to pass point 4 or point 1, so every step shows where
		// stepping halts: audio point 3 in both directions, otherwise the trace's last or first
		// point.
		model.setNextPicture(3);
		assertSame(model.getGPSPointBySeq(3), model.getCurrentGPSPoint());
		model.setNextPicture(5);
		assertSame(model.getGPSPointBySeq(5), model.getCurrentGPSPoint());
		model.setPreviousPicture(10);
		assertSame(model.getGPSPointBySeq(3), model.getCurrentGPSPoint());
		model.setPreviousPicture(5);
		assertSame(model.getGPSPointBySeq(0), model.getCurrentGPSPoint());
	}
}
