package com.sytalin.ui.api.general;

/** Stand-in for the host's or the maker's com.sytalin.ui.api.general.QDecoratedIcon: only what the plug-ins call. */
public class QDecoratedIcon {

	private final IHasDecoratedIcon owner;

	public QDecoratedIcon(IHasDecoratedIcon owner) {
		this.owner = owner;
	}

	public IHasDecoratedIcon getOwner() {
		return owner;
	}
}
