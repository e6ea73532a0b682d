package com.subx.general.core.api.collection;

/** Stand-in for the host's or the maker's com.subx.general.core.api.collection.NameValuePair: only what the plug-ins call. */
public class NameValuePair {
}
