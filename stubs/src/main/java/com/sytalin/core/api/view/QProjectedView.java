package com.sytalin.core.api.view;

/** Stand-in for the host's or the maker's com.sytalin.core.api.view.QProjectedView: only what the plug-ins call. */
public interface QProjectedView {
}
