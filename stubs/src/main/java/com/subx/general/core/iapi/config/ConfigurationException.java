package com.subx.general.core.iapi.config;

/** Stand-in for the maker's ConfigurationException (com.subx.general.core.iapi.config): a configuration that cannot be applied. */
public class ConfigurationException extends Exception {
	public ConfigurationException(String message) {
		super(message);
	}
}
