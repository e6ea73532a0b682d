package com.subx.general.ui.api.widgets;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.widgets.UpdatablePanel: only what the plug-ins call. */
public class UpdatablePanel {
}
