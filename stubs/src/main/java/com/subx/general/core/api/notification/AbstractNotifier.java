package com.subx.general.core.api.notification;

/** Stand-in for the host's or the maker's com.subx.general.core.api.notification.AbstractNotifier: only what the plug-ins call. */
public class AbstractNotifier {
}
