package com.subx.general.core.api.role;

/** Stand-in for the host's or the maker's com.subx.general.core.api.role.GrantFactory: only what the plug-ins call. */
public class GrantFactory<O, C> implements IGrantFactory<O, C> {

	private final IParentGrantFactory<O> parent;
	private final String name;
	private final String label;

	public GrantFactory(IParentGrantFactory<O> parent, String name, String label) {
		this.parent = parent;
		this.name = name;
		this.label = label;
	}

	@Override
	public XGrant<O, C> create(O owner, C context) {
		return new XGrant<>(this, owner, context);
	}

	@Override
	public IParentGrantFactory<O> getParent() {
		return parent;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		return parent != null ? parent + "." + name : name;
	}
}
