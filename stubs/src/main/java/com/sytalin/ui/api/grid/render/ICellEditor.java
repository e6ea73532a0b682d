package com.sytalin.ui.api.grid.render;

import com.subx.general.ui.api.IEditor;
import com.sytalin.render.api.grid.ICellPainter;

import java.awt.event.InputEvent;

/** Stand-in for the host's or the maker's com.sytalin.ui.api.grid.render.ICellEditor: only what the plug-ins call. */
public interface ICellEditor<C> extends ICellPainter<C> {

	/** The editor for the cell, or null when the cell is not edited by this editor. */
	IEditor getEditorComponent(InputEvent event, C cellContext, QEditContext editContext);

	@Override
	ICellEditor<C> copy();
}
