package com.subx.general.ui.iapi;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.MigLayoutConstants: only what the plug-ins call. */
public class MigLayoutConstants {

	public static String extendZeroInsetConstraints(String constraints) {
		return "insets 0, " + constraints;
	}

	public static String extendContentPaneConstraints(String constraints) {
		return "insets dialog, " + constraints;
	}
}
