package com.subx.general.core.iapi.security;

/** Stand-in for the host's or the maker's com.subx.general.core.iapi.security.AbstractSecurityContext: only what the plug-ins call. */
public class AbstractSecurityContext {
}
