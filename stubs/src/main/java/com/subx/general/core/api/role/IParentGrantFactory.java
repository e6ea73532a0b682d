package com.subx.general.core.api.role;

/** Stand-in for the host's or the maker's com.subx.general.core.api.role.IParentGrantFactory: only what the plug-ins call. */
public interface IParentGrantFactory<O> extends IGrantFactory<O, Void> {

	XGrant<O, Void> create(O owner);
}
