package com.subx.general.core.api.adaptable;

/** Stand-in for the host's or the maker's com.subx.general.core.api.adaptable.IAdapter: only what the plug-ins call. */
public interface IAdapter {
}
