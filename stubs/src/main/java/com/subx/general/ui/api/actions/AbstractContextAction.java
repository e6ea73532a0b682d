package com.subx.general.ui.api.actions;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.actions.AbstractContextAction: only what the plug-ins call. */
public class AbstractContextAction {
}
