package com.subx.general.core.api.change;

/** Stand-in for the host's or the maker's com.subx.general.core.api.change.NotifyChange: only what the plug-ins call. */
public class NotifyChange extends StubChange {

	private final Runnable notification;

	public NotifyChange(Runnable notification) {
		this.notification = notification;
	}

	public static void post(Runnable notification) {
		new NotifyChange(notification).post();
	}

	@Override
	public void firstDo() {
		notification.run();
	}
}
