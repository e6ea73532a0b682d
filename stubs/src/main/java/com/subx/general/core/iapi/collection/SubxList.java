package com.subx.general.core.iapi.collection;

/** Stand-in for the maker's SubxList (com.subx.general.core.iapi.collection): a list type of the maker's collections. */

import java.util.List;

public interface SubxList<T> extends List<T> {
}
