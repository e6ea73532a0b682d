package com.sytalin.aggregation.core.api.summarizer;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSummarizer implements ISummarizer {

	/**
	 * @see com.subx.general.core.api.xml.XMLSerializable#getXMLTags()
	 */
	public List<XMLTag> getXMLTags() {
		// Returns a new mutable list on every call, so subclasses can append their own tags.
		return new ArrayList<XMLTag>();
	}

	/**
	 * @see com.subx.general.core.api.xml.XMLSerializable#getXMLTagValue(com.subx.general.core.api.xml.XMLTag)
	 */
	public Object getXMLTagValue(XMLTag tag) {
		// Only tags no subclass claimed reach here, because subclasses check their own tag first
		// and pass the rest on.
		throw new InvalidTagException(this, tag);
	}

	/**
	 * @see com.subx.general.core.api.xml.XMLSerializable#setXMLTagValue(com.subx.general.core.api.xml.XMLTag, java.lang.Object)
	 */
	public void setXMLTagValue(XMLTag tag, Object value) {
		throw new InvalidTagException(this, tag);
	}

	/**
	 * @see com.sytalin.aggregation.core.api.ISummarizer#getLabel(com.sytalin.aggregation.core.api.IAggregationField)
	 */
	@Override
	public String getLabel(IAggregationField field) {
		return MessageFormat.format(getLabelFormat(), field.getLabel());
	}
	
	/**
	 * Function used by getLabel to retrieve the format to be used
	 * to create the automatic label for this summarizer.
	 */
	abstract protected String getLabelFormat();
	
	/**
	 * clone an instance of an abstract summarizer.
	 */
	@Override
	public AbstractSummarizer clone() {
		try {
			// Object.clone is shallow, so the copy shares field references with the original. The
			// CloneNotSupportedException thrown when Cloneable is absent is rethrown unchecked.
			return (AbstractSummarizer)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
}
