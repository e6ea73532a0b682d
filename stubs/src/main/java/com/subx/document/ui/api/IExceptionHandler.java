package com.subx.document.ui.api;

/** Stand-in for the host's or the maker's com.subx.document.ui.api.IExceptionHandler: only what the plug-ins call. */
public interface IExceptionHandler {

	/** Returns true when the handler dealt with the exception. */
	boolean handle(Throwable t);
}
