package com.subx.document.core.iapi;

/** Stand-in for the host's or the maker's com.subx.document.core.iapi.UserDelegateMessageType: only what the plug-ins call. */
public enum UserDelegateMessageType {
	Warning
}
