package com.subx.general.core.iapi.logging;

/** Stand-in for the host's or the maker's com.subx.general.core.iapi.logging.StaticLoggerFactory: only what the plug-ins call. */
public class StaticLoggerFactory {
}
