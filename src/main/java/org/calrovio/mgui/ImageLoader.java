/*
 * Loads image resources by path and keeps the first element image. Each load is tried with the
 * full path and then with the bare file name after the last '/'.
 */
package org.calrovio.mgui;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
	/**
	 * Created eagerly, so getInstance never returns null.
	 */
	private static ImageLoader instance = new ImageLoader();
	
	private boolean loaded = false;

	private Image image;
	
	/**
	 * Returns null instead of throwing: errors are logged, and a path with no '/' gets no second
	 * try.
	 */
	private static Image load(String path) {
		try {
			return Image.createImage(path);
		} catch (java.io.IOException ex) {
			System.out.println("IO Exception: " + ex.getMessage());
		} catch (Throwable t) {
			System.out.println("Error Loading Image: " + path + " - " + t.getMessage());
		}
		try {
			int ix = path.lastIndexOf('/');
			if (ix < 0) {
				return null;
			}
			return Image.createImage(path.substring(ix + 1));
		} catch (java.io.IOException ex) {
			System.out.println("IO Exception: " + ex.getMessage());
		} catch (Throwable t) {
			System.out.println("Alternate also failed: " + t.getMessage());
		}
		return null;
	}
	
	public final void loadElements() {
		System.out.println("Loading Image:");
		image = load("/elements/horizBar1.png");
		load("/elements/horizBar1Large.png");
		if (image != null) {
			System.out.println("OK");
		} else {
			System.out.println("NULL");			
		}
		System.out.println("Done");
	}
	
	
	// the singleton pattern
	public static ImageLoader getInstance() {
		return instance;
	}
}
