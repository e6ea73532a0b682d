/*
 * Unchecked subtype of AggregatorOperationFailedException. Its four constructors mirror the
 * parent's and pass message and cause through unchanged.
 */
package com.sytalin.aggregation.core.api;

public class AggregatorConnectionException extends AggregatorOperationFailedException
{
	public AggregatorConnectionException()
	{
	}

	public AggregatorConnectionException( final String pMessage, final Throwable pCause )
	{
		super( pMessage, pCause );
	}

	public AggregatorConnectionException( final String pMessage )
	{
		super( pMessage );
	}

	public AggregatorConnectionException( final Throwable pCause )
	{
		super( pCause );
	}
}
