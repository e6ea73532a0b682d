package com.subx.framework;

/** Stand-in for the host's or the maker's com.subx.framework.IPlugin: only what the plug-ins call. */
public interface IPlugin {
}
