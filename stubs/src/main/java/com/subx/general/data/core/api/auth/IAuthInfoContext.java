package com.subx.general.data.core.api.auth;

/** Stand-in for the maker's IAuthInfoContext (com.subx.general.data.core.api.auth): the credentials context of a data request. */
public interface IAuthInfoContext {
}
