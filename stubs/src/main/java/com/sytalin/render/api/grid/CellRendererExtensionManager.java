package com.sytalin.render.api.grid;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/** Stand-in for the host's or the maker's com.sytalin.render.api.grid.CellRendererExtensionManager: only what the plug-ins call. */
public class CellRendererExtensionManager {

	public enum RendererType {
		CATEGORY, ITEM_DESCRIPTOR, HEADER
	}

	private static final CellRendererExtensionManager sInstance = new CellRendererExtensionManager();

	private static class Registration {
		final ICellRenderer<?> renderer;
		final int priority;
		final RendererType type;

		Registration(ICellRenderer<?> renderer, int priority, RendererType type) {
			this.renderer = renderer;
			this.priority = priority;
			this.type = type;
		}
	}

	private final List<Registration> registrations = new ArrayList<>();

	public static CellRendererExtensionManager instance() {
		return sInstance;
	}

	public synchronized void registerRenderer(ICellRenderer<?> renderer, int priority, RendererType type) {
		registrations.add(new Registration(renderer, priority, type));
	}

	public synchronized void unregisterRenderer(ICellRenderer<?> renderer) {
		registrations.removeIf(r -> r.renderer == renderer);
	}

	/** The renderers registered for the type, by ascending priority. */
	public synchronized List<ICellRenderer<?>> getRenderers(RendererType type) {
		return registrations.stream().filter(r -> r.type == type).sorted(Comparator.comparingInt(r -> r.priority))
				.map(r -> r.renderer).collect(Collectors.toList());
	}
}
