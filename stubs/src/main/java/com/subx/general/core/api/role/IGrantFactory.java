package com.subx.general.core.api.role;

/** Stand-in for the host's or the maker's com.subx.general.core.api.role.IGrantFactory: only what the plug-ins call. */
public interface IGrantFactory<O, C> {

	XGrant<O, C> create(O owner, C context);

	IParentGrantFactory<O> getParent();

	String getName();

	String getLabel();
}
