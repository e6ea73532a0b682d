package com.subx.general.core.iapi.config;

/** Stand-in for the host's or the maker's com.subx.general.core.iapi.config.ConfigurationException: only what the plug-ins call. */
public class ConfigurationException {
}
