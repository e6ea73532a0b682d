package com.subx.general.core.api.notification;

import java.lang.reflect.Array;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the host's or the maker's com.subx.general.core.api.notification.IndirectNotifier: only what the plug-ins call. */
public class IndirectNotifier implements INotifier {

	private final List<IListener> listeners = new CopyOnWriteArrayList<>();

	@Override
	public boolean addListener(IListener listener) {
		return !listeners.contains(listener) && listeners.add(listener);
	}

	@Override
	public boolean removeListener(IListener listener) {
		return listeners.remove(listener);
	}

	/** The listeners of the type; a weak listener whose listener is collected is dropped. */
	@SuppressWarnings("unchecked")
	public <L> L[] getListenerArray(Class<L> type) {
		listeners.removeIf(listener -> WeakReferenceListener.target(listener) == null);
		return listeners.stream().map(WeakReferenceListener::target).filter(type::isInstance).toArray(n -> (L[]) Array.newInstance(type, n));
	}
}
