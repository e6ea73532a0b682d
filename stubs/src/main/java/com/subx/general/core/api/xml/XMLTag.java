package com.subx.general.core.api.xml;

/** Stand-in for the host's or the maker's com.subx.general.core.api.xml.XMLTag: only what the plug-ins call. */
public class XMLTag {

	private final String name;
	private boolean deprecated;
	private boolean writeIfEmpty = true;

	public XMLTag(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public XMLTag deprecate() {
		deprecated = true;
		return this;
	}

	public boolean isDeprecated() {
		return deprecated;
	}

	public void setWriteIfEmpty(boolean writeIfEmpty) {
		this.writeIfEmpty = writeIfEmpty;
	}

	public boolean isWriteIfEmpty() {
		return writeIfEmpty;
	}

	@Override
	public String toString() {
		return name;
	}
}
