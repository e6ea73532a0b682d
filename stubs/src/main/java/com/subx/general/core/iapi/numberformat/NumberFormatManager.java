package com.subx.general.core.iapi.numberformat;

/** Stand-in for the host's or the maker's com.subx.general.core.iapi.numberformat.NumberFormatManager: only what the plug-ins call. */
public class NumberFormatManager {
}
