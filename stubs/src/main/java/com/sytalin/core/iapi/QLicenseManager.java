package com.sytalin.core.iapi;

/** Stand-in for the host's or the maker's com.sytalin.core.iapi.QLicenseManager: only what the plug-ins call. */
public final class QLicenseManager {
	public boolean canRun() {
		return false;
	}

	public String licenseStatus() {
		return "the host's licence manager is a stand-in and grants no licence";
	}
}
