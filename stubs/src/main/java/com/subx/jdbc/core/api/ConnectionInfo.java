package com.subx.jdbc.core.api;

/** Stand-in for the maker's ConnectionInfo (com.subx.jdbc.core.api): how to reach a database (JDBC URL and optional driver class), stored as XML. */

import com.subx.general.core.api.xml.IXMLable;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.xml.XMLStringTag;

import java.util.List;
import java.util.Objects;

public class ConnectionInfo implements IXMLable {
	private static final XMLTag cUrlTag = new XMLStringTag("url");
	private static final XMLTag cDriverTag = new XMLStringTag("driver", false);

	private String url;
	private String driver;

	ConnectionInfo() {
	}

	public ConnectionInfo(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public String getDriver() {
		return driver;
	}

	@Override
	public List<XMLTag> getXMLTags() {
		return List.of(cUrlTag, cDriverTag);
	}

	@Override
	public Object getXMLTagValue(XMLTag tag) {
		if (tag == cUrlTag)
			return url;
		if (tag == cDriverTag)
			return driver;
		throw new InvalidTagException(this, tag);
	}

	@Override
	public void setXMLTagValue(XMLTag tag, Object value) {
		if (tag == cUrlTag)
			url = (String) value;
		else if (tag == cDriverTag)
			driver = (String) value;
		else
			throw new InvalidTagException(this, tag);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ConnectionInfo && Objects.equals(((ConnectionInfo) obj).url, url) && Objects.equals(((ConnectionInfo) obj).driver, driver);
	}

	@Override
	public int hashCode() {
		return Objects.hash(url, driver);
	}

	@Override
	public String toString() {
		return url;
	}
}
