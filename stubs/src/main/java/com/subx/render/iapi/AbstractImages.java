package com.subx.render.iapi;

import java.awt.Image;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/** Stand-in for the host's or the maker's com.subx.render.iapi.AbstractImages: only what the plug-ins call. */
public abstract class AbstractImages {

	private final Map<String, Image> images = new ConcurrentHashMap<>();

	/** The folder of the images, relative to the package of the subclass. */
	public abstract String getImagePath();

	/** The named image of the folder, or null if there is none. */
	public Image getImage(String name) {
		URL url = getClass().getResource(getImagePath() + "/" + name);
		if (url == null)
			return null;
		return images.computeIfAbsent(name, n -> {
			try {
				return ImageIO.read(url);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
	}

	public Icon getIcon(String name) {
		Image image = getImage(name);
		return image == null ? null : new ImageIcon(image);
	}
}
