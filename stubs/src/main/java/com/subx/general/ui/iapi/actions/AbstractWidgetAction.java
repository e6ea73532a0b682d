package com.subx.general.ui.iapi.actions;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.actions.AbstractWidgetAction: only what the plug-ins call. */
public class AbstractWidgetAction {
}
