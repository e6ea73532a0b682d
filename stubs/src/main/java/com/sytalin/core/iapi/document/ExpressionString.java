package com.sytalin.core.iapi.document;

/** Stand-in for the host's or the maker's com.sytalin.core.iapi.document.ExpressionString: only what the plug-ins call. */
public class ExpressionString {
}
