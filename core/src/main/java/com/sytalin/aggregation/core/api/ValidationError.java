package com.sytalin.aggregation.core.api;

/**
 * A field that a matrix uses and that a data source can't resolve, as reported by
 * {@link com.sytalin.aggregation.core.api.matrix.QAggregationMatrix#validateDataSource(IAggregatedDataSource)}.
 */
public class ValidationError {

	/**
	 * Where the field is used.
	 */
	public enum Type {
		/**
		 * Where in the matrix the unresolved field is used.
		 */
		CATEGORY_FIELD, ITEM_FIELD, FILTER_FIELD
	}

	private final Type type;
	private final String message;

	public ValidationError(Type type, String message) {
		this.type = type;
		this.message = message;
	}

	public Type getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		// Only the message, so the type does not appear in the text.
		return message;
	}
}
