package com.sytalin.ui.api.grid.render;

/** Stand-in for the host's or the maker's com.sytalin.ui.api.grid.render.ICellEditor: only what the plug-ins call. */
public interface ICellEditor {
}
