package com.sytalin.core.internal.view.spreadsheet;

/** Stand-in for the host's or the maker's com.sytalin.core.internal.view.spreadsheet.ProjectionAxisAbstract: only what the plug-ins call. */
public class ProjectionAxisAbstract {
}
