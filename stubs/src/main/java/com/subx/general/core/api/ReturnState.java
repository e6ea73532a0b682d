package com.subx.general.core.api;

/** Stand-in for the host's or the maker's com.subx.general.core.api.ReturnState: only what the plug-ins call. */
public class ReturnState {

	public enum State {
		OK, Cancel, Yes, No
	}
}
