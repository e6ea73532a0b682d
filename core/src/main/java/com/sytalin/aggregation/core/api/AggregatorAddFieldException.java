/*
 * A PermissionException subtype that carries only a message, passed straight to its parent.
 */
package com.sytalin.aggregation.core.api;

import com.subx.general.core.api.permission.PermissionException;

public class AggregatorAddFieldException extends PermissionException
{
	public AggregatorAddFieldException( final String pMessage )
	{
		super( pMessage );
	}
}
