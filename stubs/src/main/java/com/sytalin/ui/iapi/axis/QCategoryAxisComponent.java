package com.sytalin.ui.iapi.axis;

/** Stand-in for the host's or the maker's com.sytalin.ui.iapi.axis.QCategoryAxisComponent: only what the plug-ins call. */
public interface QCategoryAxisComponent {
}
