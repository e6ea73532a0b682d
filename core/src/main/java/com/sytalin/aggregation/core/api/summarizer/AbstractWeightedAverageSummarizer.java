/*
 * Computes a weighted average of a field, weighted by a second field, and always reports a Double
 * result type. The weight field is either passed to the constructor or restored from XML under the
 * "weight-field" tag, and getArgumentField returns that same field. Labels combine the averaged
 * field's name with the weight field's label, using a format looked up from Messages.
 * initializeFromField does nothing here and is left for subclasses to override. Tags other than
 * the weight tag go up to AbstractSummarizer, which rejects them.
 */
package com.sytalin.aggregation.core.api.summarizer;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IWeightedAverageSummarizer;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.xml.XMLObjectTag;
import com.subx.general.data.core.api.DataType;

import java.text.MessageFormat;
import java.util.List;

public abstract class AbstractWeightedAverageSummarizer extends AbstractSummarizer implements IWeightedAverageSummarizer {
	/**
	 * Leaves weightField null until setXMLTagValue restores it; getLabel still works in that
	 * state.
	 */
	protected AbstractWeightedAverageSummarizer() {}
	
	protected AbstractWeightedAverageSummarizer(IAggregationField weightField) {
		this.weightField = weightField;
	}

	/**
	 * @see com.sytalin.aggregation.core.api.IWeightedAverageSummarizer#initializeFromField(com.sytalin.aggregation.core.api.IAggregationField)
	 */
	public void initializeFromField(IAggregationField sourceField) {
		// By default, do nothing
	}

	/**
	 * @see com.sytalin.aggregation.core.api.summarizer.AbstractSummarizer#getLabel(com.sytalin.aggregation.core.api.IAggregationField)
	 */
	@Override
	public String getLabel(IAggregationField field) {
		// {0} is the averaged field's name and {1} is the weight field's label, not its name; with
		// no weight field set, the literal text "null" fills {1}, so field "cost" gives the format
		// with "cost" and "null".
		return MessageFormat.format(getLabelFormat(), field.getName(), weightField != null ? weightField.getLabel() : "null"); //$NON-NLS-1$
	}
	
	/**
	 * @see com.sytalin.aggregation.core.api.summarizer.AbstractSummarizer#getLabelFormat()
	 */
	@Override
	protected String getLabelFormat() {
		return Messages.getString("AbstractWeightedAverageSummarizer_LabelFormat"); //$NON-NLS-1$
	}
	
	/**
	 * @see com.sytalin.aggregation.core.api.IWeightedAverageSummarizer#getArgumentField()
	 */
	@Override
	public IAggregationField getArgumentField() {
		// The weight field serves as the argument field, so callers that use the generic
		// ISummarizer accessor get the weight.
		return getWeightField();
	}

	/**
	 * @see com.sytalin.aggregation.core.api.IWeightedAverageSummarizer#getWeightField()
	 */
	@Override
	public IAggregationField getWeightField() {
		return weightField;
	}
	
	/**
	 * @see com.sytalin.aggregation.core.api.IWeightedAverageSummarizer#getResultType(com.sytalin.aggregation.core.api.IAggregationField)
	 */
	@Override
	public DataType getResultType(IAggregationField sourceField) {
		return DataType.Double;
	}
	
	protected IAggregationField weightField;

	/**
	 * This tag is separate from the statistical summarizer's "independent-field" tag and is
	 * matched by reference identity below.
	 */
	static private final XMLTag sFieldTag = XMLObjectTag.createGlobalObjectTag("weight-field", IAggregationField.cRegistry); //$NON-NLS-1$

	/**
	 * @see com.subx.general.core.api.xml.XMLSerializable#getXMLTags()
	 */
	@Override
	public List<XMLTag> getXMLTags() {
		List<XMLTag> tags = super.getXMLTags();
		
		tags.add(sFieldTag);
		
		return tags;
	}

	/**
	 * @see com.subx.general.core.api.xml.XMLSerializable#getXMLTagValue(com.subx.general.core.api.xml.XMLTag)
	 */
	@Override
	public Object getXMLTagValue(XMLTag tag) {
		if (tag == sFieldTag) {
			return weightField;
		} else {
			// Any other tag ends in InvalidTagException, thrown by AbstractSummarizer.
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
			weightField = (IAggregationField)value;
		} else {
			super.setXMLTagValue(tag, value);
		}
	}
}
