package com.subx.general.ui.api.async;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.async.AsyncUtilities: only what the plug-ins call. */
public class AsyncUtilities {
}
