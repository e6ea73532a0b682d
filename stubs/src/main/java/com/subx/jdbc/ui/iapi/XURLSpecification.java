package com.subx.jdbc.ui.iapi;

/** Stand-in for the host's or the maker's com.subx.jdbc.ui.iapi.XURLSpecification: only what the plug-ins call. */
public class XURLSpecification {
}
