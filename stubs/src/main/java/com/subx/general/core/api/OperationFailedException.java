package com.subx.general.core.api;

/** Stand-in for the host's or the maker's com.subx.general.core.api.OperationFailedException: only what the plug-ins call. */
public class OperationFailedException extends RuntimeException {

	public OperationFailedException(String message) {
		super(message);
	}
}
