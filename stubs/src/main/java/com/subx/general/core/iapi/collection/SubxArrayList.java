package com.subx.general.core.iapi.collection;

/** Stand-in for the maker's SubxArrayList (com.subx.general.core.iapi.collection): an array-backed SubxList. */

import java.util.ArrayList;

public class SubxArrayList<T> extends ArrayList<T> implements SubxList<T> {
}
