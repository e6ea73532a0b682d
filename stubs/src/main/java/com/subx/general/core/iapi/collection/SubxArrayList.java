package com.subx.general.core.iapi.collection;

/** Stand-in for the host's or the maker's com.subx.general.core.iapi.collection.SubxArrayList: only what the plug-ins call. */
public class SubxArrayList {
}
