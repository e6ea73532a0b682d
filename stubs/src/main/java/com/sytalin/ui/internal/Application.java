package com.sytalin.ui.internal;

/** Stand-in for the host's or the maker's com.sytalin.ui.internal.Application: only what the plug-ins call. */
public class Application {
}
