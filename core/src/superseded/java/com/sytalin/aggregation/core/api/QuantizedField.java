/*
 * A result field grouped by a quantizer and optionally flagged for auto-summarizing. It adds the
 * quantizer and the flag to the parent's XML tags, with the quantizer stored through the global
 * quantizer registry. It copies itself into another data source by resolving its field there,
 * while keeping the same quantizer reference.
 */
package com.sytalin.aggregation.core.api;

import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.xml.XMLBooleanTag;
import com.subx.general.core.iapi.xml.XMLObjectTag;

import java.util.List;

public class QuantizedField extends ResultField 
{
	/**
	 * Package-private, so classes in this package can read it directly.
	 */
	IQuantizer quantizer;
	private boolean autoSummarize = false;

	public QuantizedField()
	{
		this( null, null );
	}
	
	public QuantizedField(IAggregationField pField, IQuantizer pQuantizer)
	{
		this(pField, pQuantizer, false);
	}
	
	public QuantizedField(IAggregationField pField, IQuantizer pQuantizer, boolean pAutoSummarize)
	{
		super(pField);
		quantizer = pQuantizer;
		autoSummarize = pAutoSummarize;
	}

	public IQuantizer getQuantizer()
	{
		return quantizer;
	}

	@Override
	public String getLabel()
	{
		// Dereferences the quantizer, so this throws NullPointerException while no quantizer is
		// set, as after the no-argument constructor until XML loading supplies one.
		return quantizer.getLabel( field );
	}

	public boolean canAutoSummarize()
	{
		return ( ( quantizer != null ) && quantizer.canAutoSummarize( field ) );
	}

	public boolean isAutoSummarize()
	{
		// The stored flag counts only while the quantizer can auto-summarize the field. For
		// example, a true flag with a null quantizer yields false.
		return ( canAutoSummarize() && autoSummarize );
	}

	
	private static final XMLTag sQuantizerTag = XMLObjectTag.createGlobalObjectTag( "quantizer", IQuantizer.cRegistry );

	private static final XMLTag sAutoSummarizeTag = new XMLBooleanTag( "auto-summarize", false );
	
	@Override
	public List<XMLTag> getXMLTags()
	{
		final List<XMLTag> tags = super.getXMLTags();
		tags.add( sQuantizerTag );
		tags.add( sAutoSummarizeTag );
		return tags;
	}

	@Override
	public Object getXMLTagValue( final XMLTag pTag )
	{
		// Own tags are matched by identity first; any other tag goes to ResultField.
		if ( pTag == sAutoSummarizeTag )
			return autoSummarize;
		if ( pTag == sQuantizerTag )
			return quantizer;
		return super.getXMLTagValue( pTag );
	}

	@Override
	public void setXMLTagValue( final XMLTag pTag, final Object pValue )
	{
		// Unboxes the flag, so a null value for the auto-summarize tag would throw.
		if ( pTag == sQuantizerTag )
			quantizer = (IQuantizer) pValue;
		else if ( pTag == sAutoSummarizeTag )
			autoSummarize = ( (Boolean) pValue ).booleanValue();
		else
			super.setXMLTagValue( pTag, pValue );
	}

	@Override
	public QuantizedField createCopyIn( IAggregatedDataSource pDataSource )
	{
		// The quantizer reference is shared between the original and the copy, while the field is
		// re-resolved in the target source.
		return new QuantizedField( pDataSource.resolveField( field ), quantizer, autoSummarize );
	}

}
