package com.subx.general.ui.api.wizard;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.wizard.IWizlet: only what the plug-ins call. */
public interface IWizlet {
}
