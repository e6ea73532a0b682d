package com.subx.framework;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the host's or the maker's com.subx.framework.Extension: only what the plug-ins call. */
public class Extension {

	private static final List<Extension> extensions = new CopyOnWriteArrayList<>();

	private final String pluginId;
	private final String point;
	private final Element[] elements;

	public Extension(String pluginId, String point, Element... elements) {
		this.pluginId = pluginId;
		this.point = point;
		this.elements = elements;
	}

	static void add(Extension extension) {
		extensions.add(extension);
	}

	static void clear() {
		extensions.clear();
	}

	String getPoint() {
		return pluginId + '.' + point;
	}

	public static Extension[] getExtensions(String pluginId, String point) {
		return extensions.stream()
				.filter(e -> e.pluginId.equals(pluginId) && e.point.equals(point))
				.toArray(Extension[]::new);
	}

	public Element[] getElements() {
		return elements;
	}
}
