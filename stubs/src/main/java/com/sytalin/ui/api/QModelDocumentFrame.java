package com.sytalin.ui.api;

/** Stand-in for the host's or the maker's com.sytalin.ui.api.QModelDocumentFrame: only what the plug-ins call. */
public interface QModelDocumentFrame {
}
