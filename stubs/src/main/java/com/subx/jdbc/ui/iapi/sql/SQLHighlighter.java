package com.subx.jdbc.ui.iapi.sql;

/** Stand-in for the host's or the maker's com.subx.jdbc.ui.iapi.sql.SQLHighlighter: only what the plug-ins call. */
public class SQLHighlighter {
}
