package com.subx.document.core.iapi;

/** Stand-in for the host's or the maker's com.subx.document.core.iapi.IUserDelegate: only what the plug-ins call. */
public interface IUserDelegate {
}
