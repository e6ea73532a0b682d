/*
 * Holds the offset, width and number format shared by bin quantizers, turns a bin index back into
 * a "low - high" range label, and saves and restores those settings as XML tags. The value given
 * to the label method is read as a bin index, and the bin start is computed as offset + width *
 * index. Each XML method handles its own tags and passes any other tag to the superclass, so the
 * tag list, the getter and the setter must stay in step. Equivalence adds offset, width and format
 * checks to the superclass check of class and sort.
 */
package com.sytalin.aggregation.core.api.quantizer;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IBinQuantizer;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.internal.sql.Constants;
import com.subx.general.core.api.adaptable.AdaptableUtilities;
import com.subx.general.core.api.numberformat.IHasNumericFormat;
import com.subx.general.core.api.numberformat.INumberFormat;
import com.subx.general.core.api.numberformat.XStandardNumberFormat;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.util.ObjectUtilities;
import com.subx.general.core.iapi.xml.XMLDoubleTag;
import com.subx.general.core.iapi.xml.XMLObjectTag;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.Sort;

import java.util.List;
import java.util.Locale;

/**
 * Quantizes numeric values by grouping them into 'bins'.
 *
 * Such a quantizer has an offset and a width.  An input value is partitioned
 * into a bin as follows: ((value - offset) / width).
 */
public abstract class AbstractBinQuantizer extends AbstractQuantizer implements
	IBinQuantizer
{
	protected double offset;
	protected double width;
	/**
	 * Built for the JVM default locale when the instance is created. It is replaced only by a
	 * non-null constructor argument or by an XML format tag.
	 */
	protected INumberFormat.Single format = XStandardNumberFormat.cFactory
		.getDefaultFormat(Locale.getDefault());


	protected AbstractBinQuantizer()
	{
		// Defaults to bins of width 10 starting at 0, sorted ascending.
		this(0.0, 10.0);
	}


	protected AbstractBinQuantizer(double initialOffset, double initialWidth)
	{
		this(initialOffset, initialWidth, null, Sort.Ascending);
	}


	protected AbstractBinQuantizer(double initialOffset, double initialWidth,
		INumberFormat.Single initialFormat, Sort initialSort)
	{
		super(initialSort);
		offset = initialOffset;
		width = initialWidth;
		// A null format keeps the locale default from the field initializer.
		if (initialFormat != null)
		{
			format = initialFormat;
		}
	}


	public void initializeFromField(IAggregationField field)
	{
		//no-op
	}


	/*
	 * From IBinQuantizer
	 */

	@Override
	public double getOffset()
	{
		return offset;
	}


	@Override
	public double getWidth()
	{
		return width;
	}


	@Override
	public INumberFormat.Single getNumberFormat()
	{
		return format;
	}


	/*
	 * From IQuantizer.
	 */

	@Override
	public String getQuantizedValueLabel(IAggregationField field, Object value)
	{
		if (value == null)
		{
			return Constants.cEmptyItemName;
		}
		else
		{
			// The value is a bin index, not a raw value. With offset 5 and width 10, index 2 gives
			// a bin start of 25.
			double n = offset + (getWidth() * ((Number) value).doubleValue());

			// the upper bound is shown one display step below the next bin's start
			double delta = 1.0;
			// Non-Double fields keep delta 1. With offset 0 and width 10, index 2 gives 20 and 20
			// + 10 - 1 = 29, so the label is "20 - 29".
			if (field.getType() == DataType.Double)
			{
				// If the format does not expose decimal places, delta stays 1.0 before the min
				// below.
				IHasNumericFormat.Single nf = (IHasNumericFormat.Single) AdaptableUtilities.getInterface(
					getNumberFormat(), IHasNumericFormat.Single.class);

				if (nf != null)
				{
					// Two decimal places give 10^-2 = 0.01.
					delta = Math.pow(10.0, -nf.getDecimalPlaces());
				}

				// This keeps delta well below the bin width. With two decimal places and width
				// 0.05, min(0.01, 0.005) gives 0.005.
				delta = Math.min(delta, getWidth() / 10.0);
			}

			return new StringBuilder().append(getNumberFormat().format(n)).append(
				" - ").append(
				getNumberFormat().format(n + getWidth() - delta)).toString();
		}
	}


	private static final XMLTag sOffsetTag = new XMLDoubleTag("offset");
	private static final XMLTag sWidthTag = new XMLDoubleTag("width");
	private static final XMLTag sFormatTag = XMLObjectTag.createObjectTag(
		"number-format", INumberFormat.cRegistry);
	/**
	 * Both this tag and the number-format tag set the same format field when read from XML.
	 */
	private static final XMLTag sOldFormatTag = XMLObjectTag.createGlobalObjectTag(
		"format", INumberFormat.cRegistry).deprecate();


	@Override
	public List<XMLTag> getXMLTags()
	{
		// The superclass builds a new list on each call, so appending here changes no shared list.
		List<XMLTag> tags = super.getXMLTags();

		tags.add(sOffsetTag);
		tags.add(sWidthTag);
		tags.add(sFormatTag);
		tags.add(sOldFormatTag);

		return tags;
	}


	@Override
	public Object getXMLTagValue(XMLTag tag)
	{
		if (tag == sOffsetTag)
		{
			return offset;
		}
		else if (tag == sWidthTag)
		{
			return width;
		}
		else if (tag == sFormatTag)
		{
			return format;
		}
		else
		{
			return super.getXMLTagValue(tag);
		}
	}


	@Override
	public void setXMLTagValue(XMLTag tag, Object value)
	{
		if (tag == sOffsetTag)
		{
			// Expects a boxed Double, which is unboxed into the field.
			offset = (Double) value;
		}
		else if (tag == sWidthTag)
		{
			width = (Double) value;
		}
		else if (tag == sFormatTag)
		{
			format = (INumberFormat.Single) value;
		}
		else if (tag == sOldFormatTag)
		{
			format = (INumberFormat.Single) value;
		}
		else
		{
			super.setXMLTagValue(tag, value);
		}
	}


	/*
	 * From IQuantizer.
	 */

	@Override
	public DataType getType(IAggregationField field)
	{
		// Every field type other than Double maps to Integer.
		if (field.getType() == DataType.Double)
		{
			return DataType.Double;
		}

		return DataType.Integer;
	}


	@Override
	public boolean isEquivalent(IQuantizer other)
	{
		if (super.isEquivalent(other))
		{
			// This cast holds because the superclass has already required the same runtime class.
			AbstractBinQuantizer o = (AbstractBinQuantizer) other;

			// Offsets are compared as exact doubles, with no tolerance.
			if (this.offset != o.offset)
				return false;

			if (this.width != o.width)
				return false;

			if (!ObjectUtilities.equals(this.format, o.format))
				return false;

			return true;
		}
		return false;
	}

}
