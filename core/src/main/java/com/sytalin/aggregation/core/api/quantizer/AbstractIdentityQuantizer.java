package com.sytalin.aggregation.core.api.quantizer;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IIdentityQuantizer;
import com.subx.general.core.api.numberformat.INumberFormat;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.math.SubxDateTime;
import com.subx.general.core.iapi.xml.XMLObjectTag;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.Sort;

import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * An abstract implementation of an identity quantizer.
 * <p>
 * The quantizer keeps the label and type of the field and formats values
 * with an optional number format.
 * 
 * 
 */
public abstract class AbstractIdentityQuantizer extends AbstractQuantizer implements IIdentityQuantizer {
	/**
	 * The number format.
	 */
	protected INumberFormat.Single numberFormat = null;

	/**
	 * Basic constructor.
	 */
	public AbstractIdentityQuantizer() {
		/* Empty */
	}

	/**
	 * Advanced constructor.
	 * 
	 * @param sort
	 *            The sort (ascending, descending, or none).
	 * @param format
	 *            The number format.
	 */
	public AbstractIdentityQuantizer(Sort sort, INumberFormat.Single format) {
		super(sort);
		numberFormat = format;
	}

	/**
	 * Get the label from the numeric format.
	 * 
	 * @param field
	 *            The aggregated data field (not the qualifier!) being
	 *            quantized.
	 * @param value
	 *            The value.
	 * @return The display value.
	 */
	@Override
	protected String getNonEmptyQuantizedValueLabel(IAggregationField field, Object value) {
		// Both branches need a format. Numbers are formatted as doubles. Any other value, or any
		// value when no format is set, falls back to toString. The value is never null here
		// because the parent filters it out.
		if (this.numberFormat != null && value instanceof Number) {
			return this.numberFormat.format(((Number) value).doubleValue());
		} else if (numberFormat != null && value instanceof Date) {
			// The date is converted from epoch milliseconds into the model's date number, so the
			// same number format can render it.
			return this.numberFormat.format(SubxDateTime.convertMillisToSytalinDate(((Date) value).getTime()));
		}
		return value.toString();
	}

	/**
	 * Get the label for the specific quantizer.
	 * 
	 * @param field
	 *            The aggregation field for which the label is being generated.
	 * @return The quantizer label.
	 */
	@Override
	public String getLabel(IAggregationField field) {
		// The identity quantizer keeps the field's own label and type.
		return field.getLabel();
	}

	/**
	 * Get the output type of the field.
	 * 
	 * @param field
	 *            The data value field.
	 * @return The type.
	 */
	@Override
	public DataType getType(IAggregationField field) {
		return field.getType();
	}

	/**
	 * Create a copy with the specified values.
	 * 
	 * @param newSort
	 *            The new sort.
	 * @return The copy.
	 */
	@Override
	public IIdentityQuantizer createCopy(Sort newSort) {
		// The copy keeps the current number format, which may be null.
		return createCopy(newSort, this.numberFormat);
	}

	/**
	 * Get the number format.
	 * 
	 * @return The number format.
	 */
	@Override
	public INumberFormat.Single getNumberFormat() {
		return numberFormat;
	}

	private static final XMLTag sFormatTag = XMLObjectTag.createObjectTag("number-format", INumberFormat.cRegistry);

	/**
	 * Get the list of valid XML tags for several parameters.
	 * <p>
	 * This includes everything required to customize the converter. It
	 * recognizes the parent class' tags too.
	 * 
	 * @return The list of valid XML tags.
	 */
	@Override
	public List<XMLTag> getXMLTags() {
		List<XMLTag> tags = super.getXMLTags();
		tags.add(sFormatTag);
		return tags;
	}

	/**
	 * Get an XML tag value of a specific tag.
	 * <p>
	 * This class recognizes the optional tag for the number format. Subclasses
	 * using other tags must check for tags before if these are used too.
	 * 
	 * @param tag
	 *            The tag the subclass laid out.
	 * @return The value for the tag.
	 */
	@Override
	public Object getXMLTagValue(XMLTag tag) {
		if (tag == sFormatTag) {
			// This may return null, since no format is set by default.
			return numberFormat;
		} else {
			return super.getXMLTagValue(tag);
		}
	}

	/**
	 * Set an XML tag value of a specific tag.
	 * <p>
	 * This class recognizes the value of the number format. Subclasses using
	 * other tags must check for tags before if these are used too.
	 * <p>
	 * Other tags are passed on to the parent.
	 * 
	 * @param tag
	 *            The tag the subclass laid out.
	 * @param value
	 *            The value for the tag.
	 */
	@Override
	public void setXMLTagValue(XMLTag tag, Object value) {
		if (tag == sFormatTag) {
			this.numberFormat = (INumberFormat.Single) value;
		} else {
			super.setXMLTagValue(tag, value);
		}
	}

	/**
	 * Compute the hashcode for this class.
	 * 
	 * @return The hashcode.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((numberFormat == null) ? 0 : numberFormat.hashCode());
		return result;
	}

	/**
	 * Check if another quantizer is equivalent.
	 * 
	 * @param obj
	 *            The other object.
	 * @return True if equivalent, false otherwise.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		AbstractIdentityQuantizer other = (AbstractIdentityQuantizer) obj;

		// Objects.equals treats two null formats as equal.
		return Objects.equals(this.numberFormat, other.numberFormat);
	}
}
