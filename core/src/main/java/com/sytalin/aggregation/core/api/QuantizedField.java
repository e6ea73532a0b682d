/*
 * Pairs an aggregation field with the quantizer applied to it and an auto-summarize flag, and adds
 * both to the XML tags inherited from ResultField. Labels come from the quantizer, except with a
 * PrimaryKeyLabelQuantizer, where the label field formats the key's display value. createCopyIn
 * maps the field into another source and returns null on failure, while resolve rebinds in place
 * and throws. equals and hashCode use the field, the quantizer and the stored flag.
 */
package com.sytalin.aggregation.core.api;

import com.sytalin.aggregation.core.iapi.AggregationUtils;
import com.sytalin.aggregation.core.internal.PrimaryKeyLabelQuantizer;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.xml.XMLBooleanTag;
import com.subx.general.core.iapi.xml.XMLObjectTag;

import java.text.MessageFormat;
import java.util.List;

public class QuantizedField extends ResultField {

	/**
	 * Stays null after the no-argument constructor until the quantizer tag is read;
	 * canAutoSummarize allows null, but getLabel, toString, getValueLabel and resolve call it
	 * directly.
	 */
	IQuantizer quantizer;

	private boolean autoSummarize = false;
	
	public QuantizedField() {
		this(null, null);
	}

	public QuantizedField(IAggregationField field) {
		// Creates a new quantizer from the field's default factory, so the field must not be null
		// here.
		this(field, field.getDefaultQuantizer().create());
	}

	public QuantizedField(IAggregationField field, IQuantizer quantizer) {
		this(field, quantizer, false);
	}

	public QuantizedField(IAggregationField field, IQuantizer quantizer, boolean autoSummarize) {
		super(field);
		this.quantizer = quantizer;
		this.autoSummarize = autoSummarize;
	}

	public String getValueLabel(Object value) {
		if (quantizer instanceof PrimaryKeyLabelQuantizer) {
			if (value instanceof PrimaryKey) {
				// A PrimaryKey is replaced by its display value; for PrimaryKey(7, "North") the
				// label field formats "North", not 7.
				value = ((PrimaryKey) value).getPrimaryKeyLabelValue();
			}
			return ((PrimaryKeyLabelQuantizer) quantizer).getLabelField().getValueLabel(value);
		}
		return quantizer.getQuantizedValueLabel(field, value);
	}

	public IQuantizer getQuantizer() {
		return quantizer;
	}

	@Override
	public String getLabel() {
		return quantizer.getLabel(field);
	}

	public boolean canAutoSummarize() {
		return quantizer != null && quantizer.canAutoSummarize(field);
	}

	public boolean isAutoSummarize() {
		// The stored flag is kept as it was set and is written to XML unchanged; this returns true
		// only when the quantizer also allows auto-summarizing. With the flag true and a quantizer
		// that refuses, it returns false.
		return canAutoSummarize() && autoSummarize;
	}

	private static final XMLTag sQuantizerTag = XMLObjectTag.createGlobalObjectTag("quantizer", IQuantizer.cRegistry); //$NON-NLS-1$
	private static final XMLTag sAutoSummarizeTag = new XMLBooleanTag("auto-summarize", false);

	@Override
	public List<XMLTag> getXMLTags() {
		// Appends to the list that ResultField returns, so that list must be mutable.
		List<XMLTag> tags = super.getXMLTags();
		tags.add(sQuantizerTag);
		tags.add(sAutoSummarizeTag);
		return tags;
	}

	@Override
	public Object getXMLTagValue(XMLTag tag) {
		if (tag == sAutoSummarizeTag) {
			return autoSummarize;
		}
		if (tag == sQuantizerTag) {
			return quantizer;
		}
		return super.getXMLTagValue(tag);
	}

	@Override
	public void setXMLTagValue(XMLTag tag, Object value) {
		if (tag == sQuantizerTag) {
			quantizer = (IQuantizer) value;
		} else if (tag == sAutoSummarizeTag) {
			autoSummarize = (boolean) value;
		} else {
			super.setXMLTagValue(tag, value);
		}
	}

	@Override
	public QuantizedField createCopyIn(IAggregatedDataSource ds) {
		try {
			IAggregationField fld = ds.resolveField(field);
			// A resolved field whose DataType differs counts as a failure; like a mapping that
			// throws AggregatorOperationFailedException, it gives null instead of an exception.
			if (fld == null || fld.getType() != field.getType())
				return null;
			return AggregationUtils.mapQuantizedField(this, fld).orElse(null);
		} catch (AggregatorOperationFailedException e) {
			return null;
		}
	}

	public void resolve(IAggregatedDataSource ds) {
		// The quantizer is rebound before the field is checked, so when the field cannot be
		// resolved the quantizer has already been replaced and the exception follows.
		quantizer = quantizer.resolveIn(ds);
		if (ds.canResolveField(field))
			field = ds.resolveField(field);
		else
			throw new AggregatorOperationFailedException(MessageFormat.format(Messages.getString("QuantizedField_FieldNotFoundException"), field.getName(), ds.getLabel()));
	}

	@Override
	public String toString() {
		return quantizer.getLabel(field);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (autoSummarize ? 1231 : 1237);
		result = prime * result + ((getField() == null) ? 0 : getField().hashCode());
		result = prime * result + ((quantizer == null) ? 0 : quantizer.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		QuantizedField other = (QuantizedField) obj;
		if (getField() == null) {
			if (other.getField() != null)
				return false;
		} else if (!getField().equals(other.getField()))
			return false;
		// Compares the stored flag, not isAutoSummarize, which keeps equals consistent with
		// hashCode.
		if (autoSummarize != other.autoSummarize)
			return false;
		if (quantizer == null) {
			if (other.quantizer != null)
				return false;
		} else if (!quantizer.equals(other.quantizer))
			return false;
		return true;
	}

}
