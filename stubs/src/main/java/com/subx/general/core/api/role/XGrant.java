package com.subx.general.core.api.role;

/** Stand-in for the host's or the maker's com.subx.general.core.api.role.XGrant: only what the plug-ins call. */
public class XGrant<O, C> {

	private final IGrantFactory<O, C> factory;
	private final O owner;
	private final C context;

	public XGrant(IGrantFactory<O, C> factory, O owner, C context) {
		this.factory = factory;
		this.owner = owner;
		this.context = context;
	}

	public IGrantFactory<O, C> getFactory() {
		return factory;
	}

	public O getOwner() {
		return owner;
	}

	public C getContext() {
		return context;
	}

	@Override
	public String toString() {
		return factory + "(" + owner + (context != null ? ", " + context : "") + ")";
	}
}
