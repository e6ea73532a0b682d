package com.subx.general.core.api.progress;

/** Stand-in for the host's or the maker's com.subx.general.core.api.progress.ThreadProgressManager: only what the plug-ins call. */
public class ThreadProgressManager {
}
