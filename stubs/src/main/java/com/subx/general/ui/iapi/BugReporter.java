package com.subx.general.ui.iapi;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.BugReporter: only what the plug-ins call. */
public class BugReporter {
}
