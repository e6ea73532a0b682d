package com.subx.general.data.core.api;

/** Stand-in for the maker's ForbiddenUrlException (com.subx.general.data.core.api): a source's URL is not allowed. */

import java.text.MessageFormat;

public class ForbiddenUrlException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private ForbiddenUrlException(String message) {
		super(message);
	}

	public static ForbiddenUrlException create(String url) {
		return new ForbiddenUrlException(MessageFormat.format("The URL {0} is not allowed.", url));
	}
}
