package com.subx.general.core.api.collection;

import java.util.Iterator;

/** Stand-in for the host's or the maker's com.subx.general.core.api.collection.SubxIterator: only what the plug-ins call. */
public interface SubxIterator<T> extends Iterator<T> {
}
