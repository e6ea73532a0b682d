package com.sytalin.ui.internal.grid;

/** Stand-in for the host's or the maker's com.sytalin.ui.internal.grid.MatrixGridHeaderComponent: only what the plug-ins call. */
public class MatrixGridHeaderComponent {
}
