package com.subx.general.ui.api.async;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.async.IAsyncTask: only what the plug-ins call. */
public interface IAsyncTask<T> {

	T run() throws Exception;

	default void success(T value) {
	}

	default void exception(Exception e) throws Exception {
		throw e;
	}

	default boolean isCancelable() {
		return false;
	}
}
