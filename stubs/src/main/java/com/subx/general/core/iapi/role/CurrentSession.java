package com.subx.general.core.iapi.role;

/** Stand-in for the host's or the maker's com.subx.general.core.iapi.role.CurrentSession: only what the plug-ins call. */
public class CurrentSession {
}
