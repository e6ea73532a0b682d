package com.subx.general.ui.api.property;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.property.XPropertyInspectorWidget: only what the plug-ins call. */
public class XPropertyInspectorWidget {
}
