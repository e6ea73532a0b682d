package com.sytalin.ui.internal.actions;

/** Stand-in for the host's or the maker's com.sytalin.ui.internal.actions.DataItemCategoryAction: only what the plug-ins call. */
public class DataItemCategoryAction {
}
