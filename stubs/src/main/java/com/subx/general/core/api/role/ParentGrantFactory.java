package com.subx.general.core.api.role;

/** Stand-in for the host's or the maker's com.subx.general.core.api.role.ParentGrantFactory: only what the plug-ins call. */
public class ParentGrantFactory<O> extends GrantFactory<O, Void> implements IParentGrantFactory<O> {

	public ParentGrantFactory(IParentGrantFactory<O> parent, String name, String label) {
		super(parent, name, label);
	}

	@Override
	public XGrant<O, Void> create(O owner) {
		return create(owner, null);
	}
}
