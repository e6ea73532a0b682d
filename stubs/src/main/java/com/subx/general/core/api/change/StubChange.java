package com.subx.general.core.api.change;

/** Stand-in for the host's or the maker's com.subx.general.core.api.change.StubChange: only what the plug-ins call. */
public abstract class StubChange extends Change {

	@Override
	public void redo() {
	}

	@Override
	public void undo() {
	}
}
