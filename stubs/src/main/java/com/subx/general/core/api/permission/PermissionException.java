package com.subx.general.core.api.permission;

/** Stand-in for the host's or the maker's com.subx.general.core.api.permission.PermissionException: only what the plug-ins call. */
public class PermissionException extends RuntimeException {

	public PermissionException(String message) {
		super(message);
	}
}
