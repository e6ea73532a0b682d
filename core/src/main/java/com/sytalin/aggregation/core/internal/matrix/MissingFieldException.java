/*
 * Unchecked exception, with or without a message, for callers to throw.
 */
package com.sytalin.aggregation.core.internal.matrix;

public class MissingFieldException extends RuntimeException {

	public MissingFieldException() {
	}

	public MissingFieldException(String message) {
		super(message);
	}

}
