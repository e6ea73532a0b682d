package com.subx.general.ui.iapi.progress;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.progress.InvokeLaterRunner: only what the plug-ins call. */
public class InvokeLaterRunner {
}
