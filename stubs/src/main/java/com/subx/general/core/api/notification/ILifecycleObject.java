package com.subx.general.core.api.notification;

/** Stand-in for the host's or the maker's com.subx.general.core.api.notification.ILifecycleObject: only what the plug-ins call. */
public interface ILifecycleObject extends INotifier {

	interface Listener extends IListener {

		void objectDidActivate(ILifecycleObject sender);

		void objectDidDeactivate(ILifecycleObject sender);
	}

	class ListenerAdapter implements Listener {

		@Override
		public void objectDidActivate(ILifecycleObject sender) {
		}

		@Override
		public void objectDidDeactivate(ILifecycleObject sender) {
		}
	}

	static void addTransientActivationListener(ILifecycleObject object, Runnable action) {
		object.addListener(new ListenerAdapter() {
			@Override
			public void objectDidActivate(ILifecycleObject sender) {
				object.removeListener(this);
				action.run();
			}
		});
	}
}
