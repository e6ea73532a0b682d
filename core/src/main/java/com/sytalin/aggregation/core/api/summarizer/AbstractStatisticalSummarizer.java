/*
 * Summarizes one field against a second, independent argument field and always reports a Double
 * result type. The argument field is either passed to the constructor or restored from XML under
 * the "independent-field" tag. getLabel places both field names into the label format that each
 * subclass supplies. Tags it does not own are passed up to AbstractSummarizer, which rejects them
 * with InvalidTagException.
 */
package com.sytalin.aggregation.core.api.summarizer;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IStatisticalSummarizer;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.xml.XMLObjectTag;
import com.subx.general.data.core.api.DataType;

import java.text.MessageFormat;
import java.util.List;

public abstract class AbstractStatisticalSummarizer extends AbstractSummarizer implements IStatisticalSummarizer {
	protected AbstractStatisticalSummarizer() {}
	
	/**
	 * The no-argument constructor leaves xField null, so it must be restored through
	 * setXMLTagValue before getLabel is called.
	 */
	protected AbstractStatisticalSummarizer(IAggregationField argumentField) {
		xField = argumentField;
	}

	/**
	 * @see com.sytalin.aggregation.core.api.ISummarizer#getArgumentField()
	 */
	@Override
	public IAggregationField getArgumentField() {
		return xField;
	}
	
	/**
	 * @see com.sytalin.aggregation.core.api.summarizer.AbstractSummarizer#getLabel(com.sytalin.aggregation.core.api.IAggregationField)
	 */
	@Override
	public String getLabel(IAggregationField field) {
		// Fills {0} with the summarized field's name and {1} with the argument field's name, for
		// example "price" and "qty" in a format "{0} by {1}" give "price by qty"; unlike the base
		// class, it uses names rather than labels.
		return MessageFormat.format(getLabelFormat(), field.getName(), getArgumentField().getName());
	}

	/**
	 * @see com.sytalin.aggregation.core.api.IStatisticalSummarizer#getResultType(com.sytalin.aggregation.core.api.IAggregationField)
	 */
	@Override
	public DataType getResultType(IAggregationField sourceField) {
		return DataType.Double;
	}

	/**
	 * @see com.sytalin.aggregation.core.api.summarizer.AbstractSummarizer#getLabelFormat()
	 */
	@Override
	abstract protected String getLabelFormat();

	protected IAggregationField xField;

	/**
	 * A single static instance shared by every subclass, which is why the reference comparisons
	 * below can recognise it.
	 */
	static private final XMLTag sFieldTag = XMLObjectTag.createGlobalObjectTag("independent-field", IAggregationField.cRegistry);

	/**
	 * @see com.subx.general.core.api.xml.XMLSerializable#getXMLTags()
	 */
	@Override
	public List<XMLTag> getXMLTags() {
		List<XMLTag> tags = super.getXMLTags();
		
		// AbstractSummarizer returns a new ArrayList on each call, so appending here changes no
		// list that other callers hold.
		tags.add(sFieldTag);
		
		return tags;
	}

	/**
	 * @see com.subx.general.core.api.xml.XMLSerializable#getXMLTagValue(com.subx.general.core.api.xml.XMLTag)
	 */
	@Override
	public Object getXMLTagValue(XMLTag tag) {
		if (tag == sFieldTag) {
			return xField;
		} else {
			return super.getXMLTagValue(tag);
		}
	}

	/**
	 * @see com.subx.general.core.api.xml.XMLSerializable#setXMLTagValue(com.subx.general.core.api.xml.XMLTag, java.lang.Object)
	 */
	@Override
	public void setXMLTagValue(XMLTag tag, Object value) {
		if (tag == sFieldTag) {
			// A value of any other type throws ClassCastException here.
			xField = (IAggregationField)value;
		} else {
			super.setXMLTagValue(tag, value);
		}
	}
}
