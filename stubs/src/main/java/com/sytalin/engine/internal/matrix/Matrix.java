package com.sytalin.engine.internal.matrix;

/** Stand-in for the host's or the maker's com.sytalin.engine.internal.matrix.Matrix: only what the plug-ins call. */
public class Matrix {
}
