package com.sytalin.engine.internal.category;

/** Stand-in for the host's or the maker's com.sytalin.engine.internal.category.Category: only what the plug-ins call. */
public class Category {
}
