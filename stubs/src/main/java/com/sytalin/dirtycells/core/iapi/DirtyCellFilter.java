package com.sytalin.dirtycells.core.iapi;

/** Stand-in for the host's or the maker's com.sytalin.dirtycells.core.iapi.DirtyCellFilter: only what the plug-ins call. */
public class DirtyCellFilter {
}
