package com.subx.general.core.api.plugin;

/** Stand-in for the host's or the maker's com.subx.general.core.api.plugin.IRegisteredExtensionObject: only what the plug-ins call. */
public interface IRegisteredExtensionObject {
}
