package com.sytalin.ui.api.grid.render;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/** Stand-in for the host's or the maker's com.sytalin.ui.api.grid.render.CellEditorExtensionManager: only what the plug-ins call. */
public class CellEditorExtensionManager {

	public enum EditorType {
		ITEM_DESCRIPTOR
	}

	private static final CellEditorExtensionManager sInstance = new CellEditorExtensionManager();

	private static class Registration {
		final ICellEditor<?> editor;
		final int priority;
		final EditorType type;

		Registration(ICellEditor<?> editor, int priority, EditorType type) {
			this.editor = editor;
			this.priority = priority;
			this.type = type;
		}
	}

	private final List<Registration> registrations = new ArrayList<>();

	public static CellEditorExtensionManager instance() {
		return sInstance;
	}

	public synchronized void registerEditor(ICellEditor<?> editor, int priority, EditorType type) {
		registrations.add(new Registration(editor, priority, type));
	}

	/** The editors registered for the type, by ascending priority. */
	public synchronized List<ICellEditor<?>> getEditors(EditorType type) {
		return registrations.stream().filter(r -> r.type == type).sorted(Comparator.comparingInt(r -> r.priority))
				.map(r -> r.editor).collect(Collectors.toList());
	}
}
