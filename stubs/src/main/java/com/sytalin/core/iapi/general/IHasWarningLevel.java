package com.sytalin.core.iapi.general;

/** Stand-in for the host's or the maker's com.sytalin.core.iapi.general.IHasWarningLevel: only what the plug-ins call. */
public interface IHasWarningLevel {
}
