package com.subx.general.core.iapi.factory;

/** Stand-in for the host's or the maker's com.subx.general.core.iapi.factory.AbstractFactoryRegistry: only what the plug-ins call. */
public class AbstractFactoryRegistry {
}
