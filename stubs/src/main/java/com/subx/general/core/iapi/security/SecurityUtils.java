package com.subx.general.core.iapi.security;

/** Stand-in for the host's or the maker's com.subx.general.core.iapi.security.SecurityUtils: only what the plug-ins call. */
public class SecurityUtils {
}
