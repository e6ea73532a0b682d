package com.subx.general.core.api.value;

/** Stand-in for the host's or the maker's com.subx.general.core.api.value.Alignment: only what the plug-ins call. */
public class Alignment {

	public enum HorizontalAlignment {
		Left, Center, Right
	}

	public enum VerticalAlignment {
		Top, Middle, Bottom
	}
}
