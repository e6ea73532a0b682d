package com.subx.general.core.iapi.math;

/** Stand-in for the host's or the maker's com.subx.general.core.iapi.math.SubxDateTime: only what the plug-ins call. */
public class SubxDateTime {
}
