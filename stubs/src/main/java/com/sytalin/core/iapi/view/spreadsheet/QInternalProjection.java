package com.sytalin.core.iapi.view.spreadsheet;

/** Stand-in for the host's or the maker's com.sytalin.core.iapi.view.spreadsheet.QInternalProjection: only what the plug-ins call. */
import com.subx.general.core.api.property.XAnonymousProperty;
import com.sytalin.core.api.grid.QProjection;
import com.sytalin.engine.iapi.QInternalMatrix;

public interface QInternalProjection extends QProjection {
	XAnonymousProperty<String> categoryAxisHint = XAnonymousProperty.cFactory.get("com.sytalin.core.CategoryAxisHint",
			String.class);

	QInternalMatrix getMatrix();
}
