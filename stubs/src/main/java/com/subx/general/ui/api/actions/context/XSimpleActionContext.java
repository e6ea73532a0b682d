package com.subx.general.ui.api.actions.context;

import com.subx.general.core.api.operation.VoidOperation;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.actions.context.XSimpleActionContext: only what the plug-ins call. */
public class XSimpleActionContext<V> implements IActionContext {

	public static final Factory cFactory = new Factory();

	public static class Factory {

		public <V> XSimpleActionContext<V> create() {
			return new XSimpleActionContext<>();
		}
	}

	private V value;

	public void setValue(V value) {
		this.value = value;
	}

	@Override
	public <T> T getInterface(Class<T> type) {
		return type.isInstance(value) ? type.cast(value) : null;
	}

	@Override
	public void perform(String name, VoidOperation operation) {
		operation.execute();
	}
}
