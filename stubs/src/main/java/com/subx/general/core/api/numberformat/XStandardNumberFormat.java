package com.subx.general.core.api.numberformat;

/** Stand-in for the host's or the maker's com.subx.general.core.api.numberformat.XStandardNumberFormat: only what the plug-ins call. */
public class XStandardNumberFormat {
}
