package com.subx.general.core.iapi;

/** Stand-in for the maker's IVolatile (com.subx.general.core.iapi): a marker for objects whose state is derived and not kept. */
public interface IVolatile {
}
