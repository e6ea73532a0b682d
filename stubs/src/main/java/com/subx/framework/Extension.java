package com.subx.framework;

/** Stand-in for the host's or the maker's com.subx.framework.Extension: only what the plug-ins call. */
public class Extension {
}
