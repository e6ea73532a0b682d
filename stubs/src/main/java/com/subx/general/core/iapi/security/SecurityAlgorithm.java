package com.subx.general.core.iapi.security;

/** Stand-in for the host's or the maker's com.subx.general.core.iapi.security.SecurityAlgorithm: only what the plug-ins call. */
public class SecurityAlgorithm {
}
