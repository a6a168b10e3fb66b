/*
 * Drives the plug-in's Controller through the host lifecycle on a recording Host, over a small
 * survey project on disk, and checks results by painting components into images and reading
 * pixels. Each test calls start (init1, then init2), usually run to load the project, then works
 * the right-click menu, the trace check box or the mouse wheel. Host keeps message texts in a list
 * instead of opening dialogs, so tests assert on the exact sequence of messages. The project is
 * rebuilt in a new temporary folder before every test.
 */
package com.velvorix.dmo_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velvorix.RDF_Viewer.RDFViewerComponent;
import com.velvorix.rdf_psf_lite.util.WgsRectangle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs, through the plug-in as the host starts it. The host records its message boxes and
 * registrations, and takes the right-click position from the test.
 */
public class ControllerTest {

	/**
	 * Records instead of showing: the registered window and category, message texts and the last
	 * error. Right-click coordinates come from fields the test sets.
	 */
	static class Host extends RDFViewerComponent {
		private static final long serialVersionUID = 1L;
		List<String> messages = new ArrayList<String>();
		JPanel window;
		String category;
		int clickX, clickY;
		Throwable lastError;

		Host(boolean internalUser) {
			super(internalUser);
			// The component is never laid out in a frame, so without this size it stays 0 by 0,
			// and the screen-to-map conversion divides by a zero width.
			getMapComponent().setSize(200, 200);
		}

		/**
		 * Calls super first so the window is still added as a tab, then keeps the panel for
		 * photoPanel() and the category for the first test.
		 */
		public void pluginWindowRegister(JPanel panel, String category) {
			super.pluginWindowRegister(panel, category);
			this.window = panel;
			this.category = category;
		}

		public int getRightClickPopupMenuX() { return clickX; }

		public int getRightClickPopupMenuY() { return clickY; }

		/**
		 * Both boxes append to one list, so message indices count info and error texts together;
		 * lastError holds only the latest exception.
		 */
		public void showErrorMessageBox(String text, Throwable e) { messages.add(text); lastError = e; }

		public void showInfoMessageBox(String text) { messages.add(text); }
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File project;
	private Properties session = new Properties();
	private Host host = new Host(true);
	private Controller controller = new Controller();

	/**
	 * Creates missing parent folders first, so nested paths such as gps/trace.gps can be written
	 * into an empty folder.
	 */
	static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}

	/**
	 * One solid color per photo lets a single painted pixel tell which photo is shown, and its
	 * size shows up as the panel's preferred size.
	 */
	static void photo(File file, Color color, int size) throws Exception {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, size, size);
		file.getParentFile().mkdirs();
		ImageIO.write(image, "png", file);
	}

	/** A trace driving north, then east; photos at points 5 and 8, audio at point 6. */
	static void writeProject(File dir, int lonOffset) throws Exception {
		// The leading 0,0,0 line is not a trace point: the zoom test's left edge of 7.995 shows it
		// stays out of the bounds.
		StringBuilder gps = new StringBuilder("0,0,0\n");
		for (int i = 0; i < 10; i++) {
			// Points 0 to 5 rise 0.0002 degrees of latitude each at lon 8 with heading 0; point 6
			// is the corner at 50.0012 with heading 90, and points 7 to 9 step 0.0002 east.
			gps.append((8 + lonOffset + 0.0002 * Math.max(0, i - 6)) + "," + (50 + 0.0002 * Math.min(i, 6)) + "," + (i < 6 ? 0 : 90) + "\n");
		}
		write(new File(dir, "gps/trace.gps"), gps.toString());
		// MENU coordinates are in hundred-thousandths of a degree, so 800000 is lon 8, and offset
		// 1 gives 900000, lon 9, matching the shifted trace.
		int lon = 800000 + lonOffset * 100000;
		// Latitude, longitude, heading, then a path under /survey: 5000100|800000|0 falls on point
		// 5, 5000120|800040|90 on point 8.
		write(new File(dir, "images/d1/MENU"), "5000100|" + lon + "|0|x|/survey/images/d1/green.png\n"
				+ "5000120|" + (lon + 40) + "|90|x|/survey/images/d1/blue.png\n");
		photo(new File(dir, "images/d1/green.png"), Color.GREEN, 4);
		photo(new File(dir, "images/d1/blue.png"), Color.BLUE, 6);
		write(new File(dir, "audio/d1/MENU"), "5000120|" + lon + "|90|x|/survey/audio/d1/beep.wav\n");
		// 8 kHz, 16-bit mono: the 1600 zero bytes are 800 two-byte frames, a tenth of a second of
		// silence.
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(new byte[1600]), format, 800),
				AudioFileFormat.Type.WAVE, new File(dir, "audio/d1/beep.wav"));
	}

	@Before
	public void setUp() throws Exception {
		project = tmp.newFolder("project");
		writeProject(project, 0);
	}

	/**
	 * A null root keeps whatever the session already holds; init1 runs before init2, in the same
	 * order as the RDFViewer launcher.
	 */
	private void start(String rootDir) throws Exception {
		if (rootDir != null) session.setProperty("dmo_project.fileRootDir", rootDir);
		controller.init1("DMO Project", null, session);
		controller.init2(host);
	}

	/**
	 * Paints off screen and masks off alpha; pixels the component does not cover stay black.
	 */
	private static int pixel(Component component, int x, int y) {
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		component.paint(image.getGraphics());
		return image.getRGB(x, y) & 0xffffff;
	}

	private PhotoPanel photoPanel() {
		for (Component c : host.window.getComponents()) {
			if (c instanceof PhotoPanel) return (PhotoPanel) c;
		}
		return null;
	}

	/**
	 * Negative rotation means away from the user, positive toward.
	 */
	private static void wheel(PhotoPanel photos, int rotation) {
		photos.dispatchEvent(new MouseWheelEvent(photos, MouseEvent.MOUSE_WHEEL, 0, 0, 1, 1, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation));
	}

	private void rightClickDmoPhoto(int x, int y) {
		host.clickX = x;
		host.clickY = y;
		((JMenuItem) host.getRightClickPopupMenu().getComponent(0)).doClick();
	}

	@Test
	public void plugInGivesInternalUserPanelLayerAndMenuEntryOnly() throws Exception {
		start(null);
		assertTrue(host.window instanceof ConfigPanel);
		assertEquals("Other", host.category);
		assertEquals("DMO Photo", ((JMenuItem) host.getRightClickPopupMenu().getComponent(0)).getText());
		controller.shutdown();

		Host external = new Host(false);
		Controller other = new Controller();
		other.init1("DMO Project", null, new Properties());
		other.init2(external);
		assertNull(external.window);
		assertEquals(0, external.getRightClickPopupMenu().getComponentCount());
		other.shutdown();
	}

	/**
	 * Bounds of points 0 to 9 are lon 8 to 8.0006 and lat 50 to 50.0012, each side pushed out by
	 * 0.005 degrees.
	 */
	@Test
	public void loadShowsTraceAndZoomsToItPadded() throws Exception {
		start(project.getPath());
		controller.run();
		assertEquals(List.of("DMO project loaded"), host.messages);
		assertTrue(((ConfigPanel) host.window).showDmoTraceChkBox.isSelected());
		WgsRectangle view = host.getMapComponent().getCurrentMDContext().getCurrentMapViewRect();
		assertEquals(8 - 0.005, view.left, 1e-9);
		assertEquals(8.0006 + 0.005, view.right, 1e-9);
		assertEquals(50 - 0.005, view.bottom, 1e-9);
		assertEquals(50.0012 + 0.005, view.top, 1e-9);
	}

	@Test
	public void loadReportsMissingFolders() throws Exception {
		start(tmp.newFolder("empty").getPath());
		controller.run();
		assertEquals(List.of("Error loading DMO project GPS traces"), host.messages);

		host.messages.clear();
		File noMedia = tmp.newFolder("noMedia");
		write(new File(noMedia, "gps/trace.gps"), "8.0,50.0,0\n");
		session.setProperty("dmo_project.fileRootDir", noMedia.getPath());
		// Restarts the same controller and host with the session already pointing at noMedia.
		start(null);
		controller.run();
		assertEquals(3, host.messages.size());  // images/ and audio/ each
		assertTrue(host.messages.get(1).startsWith("Error loading DMO project image or audio files"));
		assertEquals("DMO project loaded", host.messages.get(2));
	}

	@Test
	public void traceTicksPointAlongHeadingAndFollowCheckBox() throws Exception {
		start(project.getPath());
		controller.run();
		// 0.0002 degrees across 200 pixels, so a tick is 80 pixels long.
		host.getMapComponent().setMapRectangle(7.9999, 8.0001, 49.9999, 50.0001);
		// Point 0 (8, 50) maps to the centre (100, 100); its heading-0 tick runs up to row 20, so
		// (100, 60) lies on it.
		assertEquals(0x0000ff, pixel(host.getMapComponent(), 100, 60));   // heading 0: north
		assertEquals(0xffffff, pixel(host.getMapComponent(), 140, 100));
		// Point 7 (8.0002, 50.0012) is now the centre, and its heading-90 tick runs right to
		// column 180.
		host.getMapComponent().setMapRectangle(8.0001, 8.0003, 50.0011, 50.0013);
		assertEquals(0x0000ff, pixel(host.getMapComponent(), 140, 100));  // heading 90: east
		assertEquals(0xffffff, pixel(host.getMapComponent(), 100, 60));

		((ConfigPanel) host.window).showDmoTraceChkBox.doClick();
		// The check box was selected after loading, so this click turns the trace layer off and
		// the tick pixel is white again.
		assertEquals(0xffffff, pixel(host.getMapComponent(), 140, 100));
	}

	@Test
	public void dmoPhotoShowsNextPhotoFromNearestPointAndMarksIt() throws Exception {
		start(project.getPath());
		controller.run();
		host.getMapComponent().setMapRectangle(7.999, 8.001, 50.0, 50.002);
		// Lon 8 and lat 50.002 - 140 * 0.00001 = 50.0006 give point 3; the next point with a photo
		// is 5, the green one.
		rightClickDmoPhoto(100, 140);  // point 3, which has no photo
		assertEquals(0x00ff00, pixel(photoPanel(), 0, 0));
		// Point 5 at lat 50.001 maps to (100, 100), and the red 12-pixel circle around it passes
		// through (94, 100).
		assertEquals(0xff0000, pixel(host.getMapComponent(), 94, 100));  // the mark on point 5

		host.getMapComponent().setMapRectangle(9, 9.002, 51, 51.002);
		rightClickDmoPhoto(100, 100);
		// No trace point is near this view, so the click fails; index 1 follows the loaded
		// message.
		assertEquals("Error viewing DMO photo", host.messages.get(1));

		// (140, 80) maps to lon 8.0004, lat 50.0012; once blue.png is not an image, reading it
		// fails and the error names the file.
		write(new File(project, "images/d1/blue.png"), "not an image");
		host.getMapComponent().setMapRectangle(7.999, 8.001, 50.0, 50.002);
		rightClickDmoPhoto(140, 80);  // point 8
		assertTrue(host.lastError.getMessage().endsWith("blue.png"));
	}

	@Test
	public void mouseWheelStepsThroughPhotos() throws Exception {
		start(project.getPath());
		controller.run();
		host.getMapComponent().setMapRectangle(7.999, 8.001, 50.0, 50.002);
		rightClickDmoPhoto(100, 140);
		PhotoPanel photos = photoPanel();
		wheel(photos, -1);  // away from the user: audio point 6, then point 8
		wheel(photos, -1);
		// Point 8 carries the blue photo.
		assertEquals(0x0000ff, pixel(photos, 0, 0));
		wheel(photos, 2);  // toward: stops at audio point 6
		assertEquals(photos.getBackground().getRGB() & 0xffffff, pixel(photos, 0, 0));  // cleared
		wheel(photos, 1);  // the cached photo takes its own size
		assertEquals(new Dimension(4, 4), photos.getPreferredSize());
		assertEquals(List.of("DMO project loaded"), host.messages);
	}

	@Test
	public void folderOfProjectsLoadsEach() throws Exception {
		File projects = tmp.newFolder("projects");
		writeProject(new File(projects, "a"), 0);
		writeProject(new File(projects, "b"), 1);
		start(projects.getPath());
		controller.run();
		for (int lon : new int[] { 8, 9 }) {  // whichever of the two is read second
			// A view of lon plus or minus 0.001 keeps the click at (100, 140) on that project's
			// point 3.
			host.getMapComponent().setMapRectangle(lon - 0.001, lon + 0.001, 50.0, 50.002);
			rightClickDmoPhoto(100, 140);
			assertEquals(0x00ff00, pixel(photoPanel(), 0, 0));
		}
	}

	@Test
	public void shutdownSavesProjectDirectoryForNextStart() throws Exception {
		start(project.getPath());
		// With the session emptied, the value checked below can only have been written by
		// shutdown.
		session.clear();
		controller.shutdown();
		assertEquals(project.getPath(), session.getProperty("dmo_project.fileRootDir"));

		host = new Host(true);
		controller = new Controller();
		// The new controller and host start from the saved session alone.
		start(null);
		controller.run();
		assertEquals(List.of("DMO project loaded"), host.messages);
	}
}
