package com.sytalin.core.internal.view.spreadsheet;

/** Stand-in for the host's or the maker's com.sytalin.core.internal.view.spreadsheet.ProjectionAxisAbstract: only what the plug-ins call. */
import com.sytalin.core.iapi.view.spreadsheet.QInternalCategoryAxis;

public abstract class ProjectionAxisAbstract implements QInternalCategoryAxis {
	public abstract String getAxisHint();
}
