package com.subx.general.data.core.api;

/** Stand-in for the host's or the maker's com.subx.general.data.core.api.ForbiddenUrlException: only what the plug-ins call. */
public class ForbiddenUrlException {
}
