package com.subx.general.core.iapi.xml;

/** Stand-in for the host's or the maker's com.subx.general.core.iapi.xml.XMLDoubleTag: only what the plug-ins call. */
public class XMLDoubleTag {
}
