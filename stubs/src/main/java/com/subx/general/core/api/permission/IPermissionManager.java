package com.subx.general.core.api.permission;

/** Stand-in for the host's or the maker's com.subx.general.core.api.permission.IPermissionManager: only what the plug-ins call. */
public interface IPermissionManager {

	<T, C> void assertPermission(XPermission<T, C> permission, T sender, C context) throws PermissionException;
}
