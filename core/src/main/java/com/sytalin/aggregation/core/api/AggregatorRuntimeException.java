/*
 * Root of the aggregator exceptions. Extending RuntimeException makes every subtype unchecked, and
 * the four constructors forward message and cause.
 */
package com.sytalin.aggregation.core.api;

public class AggregatorRuntimeException extends RuntimeException
{
	public AggregatorRuntimeException()
	{
	}

	public AggregatorRuntimeException( final String pMessage, final Throwable pCause )
	{
		super( pMessage, pCause );
	}

	public AggregatorRuntimeException( final String pMessage )
	{
		super( pMessage );
	}

	public AggregatorRuntimeException( final Throwable pCause )
	{
		super( pCause );
	}
}
