package com.subx.document.core.iapi;

/** Stand-in for the host's or the maker's com.subx.document.core.iapi.IUserDelegate: only what the plug-ins call. */
import com.subx.general.core.api.ReturnState;

public interface IUserDelegate {
	void alert(String message, String title, UserDelegateMessageType type);

	void alertWithDetails(String message, String title, String details, boolean error);

	ReturnState.State confirm(String message, String title, boolean cancelable);
}
