/*
 * Captures one drill-down query so it can be saved as XML and run again: a qualifier, the
 * quantized and summarized fields, and the aggregated data source. getXMLTags appends five tags to
 * the inherited ones. getXMLTagValue and setXMLTagValue map each of those tags to a field and pass
 * any other tag to the superclass. Identity is a random UUID that is persisted with the id tag, so
 * equals and hashCode match two instances only when their ids match, whatever their query
 * contents. getResults runs the stored query against the stored source.
 */
package com.sytalin.aggregation.core.iapi.drilldown;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.IQueryResults;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.ResultField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.subx.general.core.api.factory.IFactory;
import com.subx.general.core.api.xml.AbstractXMLable;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.factory.GenericFactory;
import com.subx.general.core.iapi.xml.XMLListTag;
import com.subx.general.core.iapi.xml.XMLObjectTag;
import com.subx.general.core.iapi.xml.XMLStringTag;

import java.util.List;
import java.util.UUID;

public class DrillDownSourceConfiguration extends AbstractXMLable
{
	public static final IFactory<DrillDownSourceConfiguration> cFactory = GenericFactory
			.create(DrillDownSourceConfiguration.class);
	
	
	// package level so the drill down data source can read them directly
	XQualifierTerm qualifier;
	List<QuantizedField> quantizedFields;
	List<SummarizedField> summarizedFields;
	
	IAggregatedDataSource source;
	
	/**
	 * Every new instance gets a fresh random id. An instance rebuilt from XML has it replaced when
	 * the id tag is read back.
	 */
	private String uuid = UUID.randomUUID().toString();

	/**
	 * Used when restoring from XML; the query fields and source stay null until setXMLTagValue
	 * supplies them.
	 */
	public DrillDownSourceConfiguration()
	{
		// fields are filled in later through setXMLTagValue
	}
	
	
	public DrillDownSourceConfiguration(XQualifierTerm qualifier,
			List<QuantizedField> quantizedFields,
			List<SummarizedField> summarizedFields, IAggregationTable table)
	{
		this.qualifier = qualifier;
		this.quantizedFields = quantizedFields;
		this.summarizedFields = summarizedFields;
		
		// Only the table's source is kept; the table itself is not stored in the configuration.
		this.source = table.getSource();
	}

	//----------------------------------------------------------------------------
	// xml
	//----------------------------------------------------------------------------
	private static final XMLTag sIdTag = new XMLStringTag("id");
	/**
	 * The string given to each tag is its name in the saved XML, so renaming one affects reading
	 * values saved under the old name.
	 */
	private static final XMLTag sSourceTag = XMLObjectTag.createGlobalObjectTag("table",
			IAggregatedDataSource.cRegistry);
	private static final XMLTag sQualifierTag = XMLObjectTag.createGlobalObjectTag("qualfier", XQualifierTerm.cRegistry);
	private static final XMLTag sQuantizedFieldsTag = new XMLListTag("quantized",
			XMLObjectTag.createGlobalObjectTag("field", QuantizedField.cRegistry));

	private static final XMLTag sSummarizedFieldsTag = new XMLListTag("summarized",
			XMLObjectTag.createGlobalObjectTag("field", SummarizedField.cRegistry));

	@Override
	public List<XMLTag> getXMLTags()
	{
		// The inherited tags come first, and these five are appended after them.
		List<XMLTag> tags = super.getXMLTags();
		tags.add(sIdTag);
		tags.add(sSourceTag);
		tags.add(sQualifierTag);
		tags.add(sQuantizedFieldsTag);
		tags.add(sSummarizedFieldsTag);
		return tags;
	}
	
	@Override
	public Object getXMLTagValue(XMLTag tag) throws InvalidTagException
	{
		// Tags are matched by reference against the static instances above, so only those exact
		// tag objects select a field.
		if (tag == sIdTag)
		{
			return uuid;
		}
		if (tag == sSourceTag)
		{
			return source;
		}
		if (tag == sQualifierTag)
		{
			return qualifier;
		}
		if (tag == sQuantizedFieldsTag)
		{
			return quantizedFields;
		}
		if (tag == sSummarizedFieldsTag)
		{
			return summarizedFields;
		}
		return super.getXMLTagValue(tag);
	}

	@Override
	public void setXMLTagValue(XMLTag tag, Object value)
			throws InvalidTagException
	{
		if (tag == sIdTag)
		{
			uuid = (String) value;
		}
		else
		if (tag == sSourceTag)
		{
			source = (IAggregatedDataSource) value;
		}
		else
		if (tag == sQualifierTag)
		{
			qualifier = (XQualifierTerm) value;
		}
		else
		if (tag == sQuantizedFieldsTag)
		{
			quantizedFields = (List<QuantizedField>) value;
		}
		else if (tag == sSummarizedFieldsTag)
		{
			summarizedFields = (List<SummarizedField>) value;
		}
		else
		{
			super.setXMLTagValue(tag, value);
		}
	}


	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// The hash comes from the uuid alone, consistent with equals; two configurations restored
		// from the same saved id hash equally.
		result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Classes must match exactly, so a subclass instance never equals a base instance that has
		// the same id.
		if (getClass() != obj.getClass())
			return false;
		DrillDownSourceConfiguration other = (DrillDownSourceConfiguration) obj;
		if (uuid == null)
		{
			if (other.uuid != null)
				return false;
		}
		else
			if (!uuid.equals(other.uuid))
				return false;
		return true;
	}

	

	/**
	 * Precondition: source must be set, either by the table constructor or by restoring the source
	 * tag; with source null this throws NullPointerException.
	 */
	public IQueryResults<ResultField> getResults()
	{
		return source.query(quantizedFields, summarizedFields, qualifier);
	}
}
