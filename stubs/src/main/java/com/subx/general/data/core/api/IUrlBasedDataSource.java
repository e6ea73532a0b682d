package com.subx.general.data.core.api;

/** Stand-in for the maker's IUrlBasedDataSource (com.subx.general.data.core.api): a source read from a URL. */
public interface IUrlBasedDataSource {
	/** A URL is allowed unless it starts with one of the prefixes listed (comma separated) in the system property "subx.forbiddenUrls". */
	public static boolean isAllowed(String url) {
		if (url == null)
			return true;
		for (String prefix : System.getProperty("subx.forbiddenUrls", "").split(",")) {
			if (!prefix.isBlank() && url.startsWith(prefix.trim()))
				return false;
		}
		return true;
	}

	public void assertValidUrl() throws ForbiddenUrlException;
}
