package com.subx.general.core.api.change;

/** Stand-in for the host's or the maker's com.subx.general.core.api.change.Change: only what the plug-ins call. */
public abstract class Change {

	public abstract void redo();

	public abstract void undo();

	public void firstDo() {
		redo();
	}

	public void afterRedo() {
	}

	public void post() {
		firstDo();
		afterRedo();
	}
}
