/*
 * A QueryField subtype whose createCopyIn keeps the QualifierField type, bound to the field as
 * resolved in the target data source.
 */
package com.sytalin.aggregation.core.api;

public class QualifierField extends QueryField
{
	public QualifierField()
	{
		super();
	}

	public QualifierField( final IAggregationField pField )
	{
		super( pField );
	}

	@Override
	public QualifierField createCopyIn( final IAggregatedDataSource pDataSource )
	{
		return new QualifierField( pDataSource.resolveField( field ) );
	}
}
