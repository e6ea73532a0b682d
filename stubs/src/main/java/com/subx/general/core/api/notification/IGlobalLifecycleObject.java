package com.subx.general.core.api.notification;

/** Stand-in for the host's or the maker's com.subx.general.core.api.notification.IGlobalLifecycleObject: only what the plug-ins call. */
public interface IGlobalLifecycleObject extends ILifecycleObject {

	interface Listener extends ILifecycleObject.Listener {
	}

	class ListenerAdapter extends ILifecycleObject.ListenerAdapter implements Listener {
	}
}
