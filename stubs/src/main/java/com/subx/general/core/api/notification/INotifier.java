package com.subx.general.core.api.notification;

/** Stand-in for the host's or the maker's com.subx.general.core.api.notification.INotifier: only what the plug-ins call. */
public interface INotifier {

	boolean addListener(IListener listener);

	boolean removeListener(IListener listener);
}
