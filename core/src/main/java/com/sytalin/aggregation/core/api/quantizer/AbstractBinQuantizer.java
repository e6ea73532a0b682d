package com.sytalin.aggregation.core.api.quantizer;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IBinQuantizer;
import com.subx.general.core.api.adaptable.AdaptableUtilities;
import com.subx.general.core.api.numberformat.IHasNumericFormat;
import com.subx.general.core.api.numberformat.INumberFormat;
import com.subx.general.core.api.numberformat.LocaleResolver;
import com.subx.general.core.api.numberformat.XStandardNumberFormat;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.xml.XMLDoubleTag;
import com.subx.general.core.iapi.xml.XMLObjectTag;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.Sort;

import java.util.List;
import java.util.Objects;

/**
 * An abstract implementation of a bin quantizer.
 * <p>
 * This quantizer automatically generates the label for each category. The
 * label is obtained from the number format.
 * <p>
 * When subclassing this, it is recommended to implement
 * {@link #initializeFromField(IAggregationField)} to ensure that the range
 * specifies reasonable values for the field.
 * 
 * 
 */
public abstract class AbstractBinQuantizer extends AbstractQuantizer implements IBinQuantizer {
	/**
	 * The offset at which the first categories will begin.
	 */
	protected double offset;

	/**
	 * The width for each category
	 */
	protected double width;

	/**
	 * The format for interpreting the value.
	 */
	protected INumberFormat.Single format = XStandardNumberFormat.cFactory.getDefaultFormat(LocaleResolver.unassessedSystemDefault());

	/**
	 * Construct an empty state.
	 */
	protected AbstractBinQuantizer() {
		// The defaults give bins of width 10 starting at 0: index 0 covers 0 to 10, index 1 covers
		// 10 to 20, and so on.
		this(0, 10);
	}

	/**
	 * Construct an initial quantizer.
	 * <p>
	 * The sort will default to ascending and the format will default to the
	 * default number format.
	 * 
	 * @param offset
	 *            The offset.
	 * @param width
	 *            The width.
	 */
	protected AbstractBinQuantizer(double offset, double width) {
		// Passing a null format keeps the field initializer's system-default format.
		this(offset, width, null, Sort.Ascending);
	}

	/**
	 * Construct an initial quantizer.
	 * 
	 * @param offset
	 *            The offset.
	 * @param width
	 *            The width.
	 * @param format
	 *            The format for generating a label. If null, the global default
	 *            format will be taken.
	 * @param sort
	 *            The sort.
	 */
	protected AbstractBinQuantizer(double offset, double width, INumberFormat.Single format, Sort sort) {
		super(sort);
		this.offset = offset;
		this.width = width;
		// A null format leaves the default from the field initializer in place, so format is not
		// null after construction.
		if (format != null) {
			this.format = format;
		}
	}

	/**
	 * Initialize the quantizer from a field.
	 * <p>
	 * Default implementation does nothing.
	 * 
	 * @param field
	 *            The new field.
	 */
	public void initializeFromField(IAggregationField field) {
	}

	/**
	 * Get the offset for the quantizer.
	 * 
	 * @return The offset for the quantizer.
	 */
	@Override
	public double getOffset() {
		return offset;
	}

	/**
	 * Get the width for the quantizer.
	 * 
	 * @return The width for the quantizer.
	 */
	@Override
	public double getWidth() {
		return width;
	}

	/**
	 * Get the format for the quantizer.
	 * 
	 * @return The format for the quantizer.
	 */
	@Override
	public INumberFormat.Single getNumberFormat() {
		return format;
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
		// The value is the bin index, not the raw data value. With offset 5, width 10 and index 3,
		// the bin starts at 5 + 10 * 3 = 35. The value must be a Number. The final parent method
		// has already turned null-like values into the empty item name.
		double start = offset + getWidth() * ((Number) value).doubleValue();
		// For integer fields the label ends one below the next bin's start, so width 10 from 0
		// gives "0 - 9".
		double delta = 1.0; /* Distance of the shown end of a bin below the start of the next bin */
		if (field.getType() == DataType.Double) {
			/*
			 * If we're on doubles, then we want a generated label showing the
			 * top of the category to be the same number of decimal places as
			 * shown in the format.
			 */
			IHasNumericFormat.Single hnf = AdaptableUtilities.getInterface(getNumberFormat(), IHasNumericFormat.Single.class);
			if (hnf != null) {
				// With 2 decimal places, delta is 0.01, so the label reads "0.00 - 9.99".
				delta = Math.pow(10, -hnf.getDecimalPlaces());
			}
			// Capping at a tenth of the width keeps the shown end above the start for narrow bins.
			// With width 0.5 and 0 decimal places, delta becomes 0.05 instead of 1.
			delta = Math.min(delta, getWidth() / 10);
		}
		return getNumberFormat().format(start) + " - " + getNumberFormat().format(start + getWidth() - delta);
	}

	private static final XMLTag sOffsetTag = new XMLDoubleTag("offset");
	private static final XMLTag sWidthTag = new XMLDoubleTag("width");
	private static final XMLTag sFormatTag = XMLObjectTag.createObjectTag("number-format", INumberFormat.cRegistry);
	/**
	 * The legacy "format" tag is still accepted when reading and stores into the same field as
	 * "number-format".
	 */
	private static final XMLTag sOldFormatTag = XMLObjectTag.createGlobalObjectTag("format", INumberFormat.cRegistry).deprecate();

	/**
	 * Get the list of valid XML tags.
	 * <p>
	 * Default implementation includes the offset, width, and number format. If
	 * subclasses overwrite this, they must add these or the equivalents in.
	 * 
	 * @return The list of valid XML tags.
	 */
	@Override
	public List<XMLTag> getXMLTags() {
		// The parent returns a fresh mutable list holding the sort tag, so these tags are appended
		// after it.
		List<XMLTag> tags = super.getXMLTags();
		tags.add(sOffsetTag);
		tags.add(sWidthTag);
		tags.add(sFormatTag);
		tags.add(sOldFormatTag);
		return tags;
	}

	/**
	 * Get an XML tag value of a specific tag.
	 * <p>
	 * This class recognizes that this class includes the offset, width, and
	 * number format. Subclasses using other tags must check for tags before if
	 * these are used too.
	 * <p>
	 * Other tags are passed on to the parent.
	 * 
	 * @param tag
	 *            The tag the subclass laid out.
	 * @return The value for the tag.
	 */
	@Override
	public Object getXMLTagValue(XMLTag tag) {
		// Tags are compared by reference against the static instances, so only these exact tag
		// objects match.
		if (tag == sOffsetTag) {
			return offset;
		}
		if (tag == sWidthTag) {
			return width;
		}
		if (tag == sFormatTag) {
			return format;
		}
		return super.getXMLTagValue(tag);
	}

	/**
	 * Set an XML tag value of a specific tag.
	 * <p>
	 * This class recognizes at least the offset, width, and number format. The
	 * format is legacy format.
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
		if (tag == sOffsetTag) {
			// The cast unboxes, so the value must be a Double. A null or another boxed type
			// throws.
			this.offset = (double) value;
		} else if (tag == sWidthTag) {
			this.width = (double) value;
		} else if (tag == sFormatTag) {
			this.format = (INumberFormat.Single) value;
		} else if (tag == sOldFormatTag) {
			this.format = (INumberFormat.Single) value;
		} else {
			super.setXMLTagValue(tag, value);
		}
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
		// The output is a bin index, so the type is Integer whatever the field's own type is.
		return DataType.Integer; /* most likely, want this to be a dimension */
	}

	/**
	 * Hash the parameters.
	 * 
	 * @return The hashcode.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((format == null) ? 0 : format.hashCode());
		long temp;
		// doubleToLongBits matches the comparison in equals: NaN equals NaN, while 0.0 and -0.0
		// differ.
		temp = Double.doubleToLongBits(offset);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(width);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	/**
	 * Compare many parameters.
	 * 
	 * @param obj
	 *            The unknown object.
	 * @return True if equal, false otherwise.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		// The cast cannot fail, because the parent equals already required the exact same class.
		AbstractBinQuantizer other = (AbstractBinQuantizer) obj;
		if (!Objects.equals(format, other.format)) {
			return false;
		}
		if (Double.doubleToLongBits(offset) != Double.doubleToLongBits(other.offset)) {
			return false;
		}
		if (Double.doubleToLongBits(width) != Double.doubleToLongBits(other.width)) {
			return false;
		}

		return true;
	}
}
