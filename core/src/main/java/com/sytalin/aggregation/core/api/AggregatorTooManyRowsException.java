/*
 * Operation-failure subtype with only no-argument and message constructors, so it never carries a
 * cause.
 */
package com.sytalin.aggregation.core.api;

public class AggregatorTooManyRowsException extends AggregatorOperationFailedException
{
	public AggregatorTooManyRowsException()
	{
	}

	public AggregatorTooManyRowsException( final String pMessage )
	{
		super( pMessage );
	}
}
