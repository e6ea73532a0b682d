package com.subx.general.core.api.notification;

import java.util.function.Consumer;

/** Stand-in for the host's or the maker's com.subx.general.core.api.notification.AbstractNotifier: only what the plug-ins call. */
public abstract class AbstractNotifier implements INotifier {

	private IndirectNotifier notifier = new IndirectNotifier();

	@Override
	public boolean addListener(IListener listener) {
		return notifier.addListener(listener);
	}

	@Override
	public boolean removeListener(IListener listener) {
		return notifier.removeListener(listener);
	}

	public <L> L[] getListenerArray(Class<L> type) {
		return notifier.getListenerArray(type);
	}

	public <L> void notify(Class<L> type, Consumer<? super L> action) {
		for (L listener : getListenerArray(type)) {
			action.accept(listener);
		}
	}

	@Override
	protected Object clone() {
		try {
			AbstractNotifier clone = (AbstractNotifier) super.clone();
			clone.notifier = new IndirectNotifier();
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
