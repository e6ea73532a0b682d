package com.sytalin.core.iapi;

/** Stand-in for the host's or the maker's com.sytalin.core.iapi.QInternalModelDocument: only what the plug-ins call. */
public interface QInternalModelDocument {
}
