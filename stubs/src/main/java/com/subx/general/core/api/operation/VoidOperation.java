package com.subx.general.core.api.operation;

/** Stand-in for the host's or the maker's com.subx.general.core.api.operation.VoidOperation: only what the plug-ins call. */
@FunctionalInterface
public interface VoidOperation {

	void execute();

	default void perform() {
		execute();
	}
}
