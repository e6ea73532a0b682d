package com.subx.general.core.iapi.change;

/** Stand-in for the maker's ListenerChange (com.subx.general.core.iapi.change): adds a listener to or removes it from a notifier when posted. */

import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.INotifier;

public class ListenerChange {
	private final INotifier notifier;
	private final IListener listener;
	private final boolean add;

	public ListenerChange(INotifier notifier, IListener listener, boolean add) {
		this.notifier = notifier;
		this.listener = listener;
		this.add = add;
	}

	public static void post(INotifier notifier, IListener listener, boolean add) {
		new ListenerChange(notifier, listener, add).post();
	}

	public void post() {
		if (add) {
			notifier.addListener(listener);
		} else {
			notifier.removeListener(listener);
		}
	}
}
