package com.sytalin.ui.api.grid.render;

/** Stand-in for the host's or the maker's com.sytalin.ui.api.grid.render.CellEditorExtensionManager: only what the plug-ins call. */
public class CellEditorExtensionManager {
}
