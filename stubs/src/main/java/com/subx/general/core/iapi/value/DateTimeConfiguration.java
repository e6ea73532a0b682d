package com.subx.general.core.iapi.value;

/** Stand-in for the host's or the maker's com.subx.general.core.iapi.value.DateTimeConfiguration: only what the plug-ins call. */
public class DateTimeConfiguration {
}
