package com.subx.general.data.core.iapi.jdbc;

/** Stand-in for the host's or the maker's com.subx.general.data.core.iapi.jdbc.AbstractJDBCDataSource: only what the plug-ins call. */
public class AbstractJDBCDataSource {
}
