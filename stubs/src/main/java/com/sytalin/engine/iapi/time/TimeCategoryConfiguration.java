package com.sytalin.engine.iapi.time;

/** Stand-in for the host's or the maker's com.sytalin.engine.iapi.time.TimeCategoryConfiguration: only what the plug-ins call. */
public class TimeCategoryConfiguration {
}
