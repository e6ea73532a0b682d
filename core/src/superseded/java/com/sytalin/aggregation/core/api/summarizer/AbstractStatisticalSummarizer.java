/*
 * Base for summarizers that relate a target field to a second argument field and always report a
 * Double result. The argument field is saved and restored through one extra XML tag appended to
 * the parent's tags. Reads or writes of any other tag are passed to the parent.
 */
package com.sytalin.aggregation.core.api.summarizer;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IStatisticalSummarizer;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.Printf;
import com.subx.general.core.iapi.xml.XMLObjectTag;
import com.subx.general.data.core.api.DataType;

import java.util.List;

public abstract class AbstractStatisticalSummarizer extends AbstractSummarizer implements IStatisticalSummarizer 
{
	/**
	 * The no-argument form leaves xField null until it is set from XML.
	 */
	protected AbstractStatisticalSummarizer() {}
	protected AbstractStatisticalSummarizer(IAggregationField argField)
		{
		xField = argField;
		}
		
	public IAggregationField getArgumentField() { return xField; }
	
	public String getLabel(IAggregationField targetField)
		{
		// The label format receives the target field's name as {0} and the argument field's name
		// as {1}; a null argument field throws here.
		return Printf.format(getLabelFormat(), new Object[] {
		targetField.getName(),
		getArgumentField().getName() });
		}
		
	public DataType getResultType(IAggregationField targetField) 
		{
		return DataType.Double;
		}
		
	protected abstract String getLabelFormat();
	
	private static final XMLTag sFieldTag = 
		XMLObjectTag.createGlobalObjectTag("independent-field", IAggregationField.cRegistry);
		
	public List<XMLTag> getXMLTags()
		{
		List<XMLTag> xiTags = super.getXMLTags();
		xiTags.add(sFieldTag);
		return xiTags;
		}
	
	public Object getXMLTagValue(XMLTag tag)
		{
		// Comparing by identity works because the tag is a single static instance; other tags go
		// to the parent, which throws.
		if (tag == sFieldTag)
			{
			return xField;
			}
		return super.getXMLTagValue(tag);
		}
		
	public void setXMLTagValue(XMLTag tag, Object value)
		{
		if (tag == sFieldTag)
			{
			xField = (IAggregationField)value;
			}
		else
			{
			super.setXMLTagValue(tag, value);
			}
		}
		
	protected IAggregationField				xField;
}
