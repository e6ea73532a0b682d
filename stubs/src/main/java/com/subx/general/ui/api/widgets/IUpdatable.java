package com.subx.general.ui.api.widgets;

/** Stand-in for the maker's updatable contract (com.subx.general.ui.api.widgets): something an UpdatablePanel refreshes. */
public interface IUpdatable {

	void update();
}
