/*
 * Middle layer of the unchecked aggregator exceptions: the connection and too-many-rows exceptions
 * extend it, and every constructor form is forwarded unchanged.
 */
package com.sytalin.aggregation.core.api;

public class AggregatorOperationFailedException extends AggregatorRuntimeException
{
	public AggregatorOperationFailedException()
	{
	}

	public AggregatorOperationFailedException( final String pMessage, final Throwable pCause )
	{
		super( pMessage, pCause );
	}

	public AggregatorOperationFailedException( final String pMessage )
	{
		super( pMessage );
	}

	public AggregatorOperationFailedException( final Throwable pCause )
	{
		super( pCause );
	}
}
