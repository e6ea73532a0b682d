package com.subx.general.data.core.api.auth;

/** Stand-in for the host's or the maker's com.subx.general.data.core.api.auth.IAuthInfoContext: only what the plug-ins call. */
public interface IAuthInfoContext {
}
