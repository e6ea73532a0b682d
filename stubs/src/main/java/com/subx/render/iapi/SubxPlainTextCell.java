package com.subx.render.iapi;

/** Stand-in for the host's or the maker's com.subx.render.iapi.SubxPlainTextCell: only what the plug-ins call. */
public class SubxPlainTextCell {
}
