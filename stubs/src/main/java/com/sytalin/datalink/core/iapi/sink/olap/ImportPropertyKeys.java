package com.sytalin.datalink.core.iapi.sink.olap;

/** Stand-in for the host's ImportPropertyKeys (com.sytalin.datalink.core.iapi.sink.olap): node properties set by a data import. */

import com.subx.general.core.api.property.XAnonymousProperty;

public class ImportPropertyKeys {
	public static final XAnonymousProperty<String> cImportNameKey = XAnonymousProperty.cFactory.get("com.sytalin.datalink.ImportName", String.class);
}
