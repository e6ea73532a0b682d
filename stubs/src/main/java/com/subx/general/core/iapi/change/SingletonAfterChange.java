package com.subx.general.core.iapi.change;

/** Stand-in for the host's or the maker's com.subx.general.core.iapi.change.SingletonAfterChange: only what the plug-ins call. */
public class SingletonAfterChange {
}
