package com.subx.general.core.api;

/** Stand-in for the host's or the maker's com.subx.general.core.api.OperationCanceledException: only what the plug-ins call. */
public class OperationCanceledException extends RuntimeException {

	public OperationCanceledException() {
		super("Operation canceled");
	}
}
