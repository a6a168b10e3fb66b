/*
 * Shows one image file at a time in a Swing panel, loading each path from disk once and keeping
 * loaded images in a cache keyed by path. showPicture sets the current image and its size, and
 * repaint then has paintComponent draw it at the top-left corner. The size getters give the layout
 * manager the image dimensions once an image has loaded. Mouse wheel turns are passed to the
 * controller as a number of pictures to move.
 */
package com.velvorix.dmo_project;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

public class PhotoPanel extends JPanel implements
		MouseWheelListener {
	private static final long serialVersionUID = 1L;
	
	private BufferedImage currentPhoto;
	private String currentFilePath;
	
	// the whole cache is flushed once it holds this many images
	private static final int MAX_CACHE_SIZE = 100;
	
	private Controller controller;
	private HashMap<String,BufferedImage> imageCache;
	private int width = 0, height = 0;
	
	public PhotoPanel(Controller controller) {
		this.controller = controller;
		imageCache = new HashMap<String,BufferedImage>();
		setSize(new Dimension(1024, 768));
		addMouseWheelListener(this);
	}

	public void showPicture(String filePath) throws Exception {
		if (filePath == null) {
			// A null path clears the display, so paintComponent draws only the background.
			currentPhoto = null;
			currentFilePath = null;
		} else {
			// Asking again for the path already shown returns early, with no reload and no
			// repaint.
			if(filePath.equals(currentFilePath)) return;
			
			currentPhoto = imageCache.get(filePath);
			if(currentPhoto == null) {
				controller.logger.info("Loading "+filePath+"...");
				try (FileInputStream in = new FileInputStream(filePath)) {
					currentPhoto = ImageIO.read(in);
				}
				// ImageIO.read returns null when no reader accepts the stream, so that case
				// becomes an exception before anything is cached.
				if (currentPhoto == null) throw new Exception("No image reader for " + filePath);
				// The cache is emptied all at once: loading a 101st new path clears all 100
				// entries and then stores only that one.
				if(imageCache.size() >= MAX_CACHE_SIZE) {
					controller.logger.info("Flushing image cache");
					imageCache.clear();
				}
				imageCache.put(filePath, currentPhoto);
			}
			width = currentPhoto.getWidth();
			height = currentPhoto.getHeight();
		}
		repaint();
	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (currentPhoto == null) return;
		g.drawImage(currentPhoto, 0, 0, this);
	}

	// To be called by LayoutManager:
	
	public Dimension getPreferredSize() {
		// width stays 0 until the first image loads, so until then the panel uses Swing's default
		// sizing.
		return width == 0 ? super.getPreferredSize() : new Dimension(width, height);
	}

	public Dimension getMinimumSize() {
		return width == 0 ? super.getMinimumSize() : new Dimension(width, height);
	}

	public Dimension getMaximumSize() {
		return width == 0 ? super.getMaximumSize() : new Dimension(width, height);
	}

	public void mouseWheelMoved(MouseWheelEvent e) {
        try {
            int notches = e.getWheelRotation();
            //det direction
            if (notches < 0) {
            	controller.scrolltoNextPicture(-notches);
            } else {
            	controller.scrolltoPreviousPicture(notches);
            }
		} catch (Exception e1) {
			controller.showMessageBox("Error scrolling DMO photos", e1);
		}
	}

}
