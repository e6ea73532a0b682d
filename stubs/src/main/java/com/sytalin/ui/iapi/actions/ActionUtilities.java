package com.sytalin.ui.iapi.actions;

/** Stand-in for the host's or the maker's com.sytalin.ui.iapi.actions.ActionUtilities: only what the plug-ins call. */
public class ActionUtilities {
}
