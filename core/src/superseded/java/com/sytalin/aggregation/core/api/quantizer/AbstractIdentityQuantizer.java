/*
 * Leaves each input value as its own group and controls only how it is shown. Null becomes the
 * shared empty-item name, numbers go through the optional number format, and anything else uses
 * toString. Label and type come straight from the aggregation field. The format is the one extra
 * setting saved through XML, kept by createCopy(Sort) and compared in isEquivalent after the
 * superclass check.
 */
package com.sytalin.aggregation.core.api.quantizer;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IIdentityQuantizer;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.internal.sql.Constants;
import com.subx.general.core.api.numberformat.INumberFormat;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.util.ObjectUtilities;
import com.subx.general.core.iapi.xml.XMLObjectTag;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.Sort;

import java.util.List;

/**
 * Partition on the identity of the input values, and display them with an
 * optional number format.
 *
 */
public abstract class AbstractIdentityQuantizer extends AbstractQuantizer
	implements IIdentityQuantizer
{
	protected INumberFormat.Single numberFormat = null; //null shows values with toString()


	/**
	 * Leaves the sort at Ascending and sets no number format.
	 */
	public AbstractIdentityQuantizer()
	{
		//default constructor
	}


	public AbstractIdentityQuantizer(Sort newSort,
		INumberFormat.Single newNumberFormat)
	{
		super(newSort);
		numberFormat = newNumberFormat;
	}


	@Override
	public String getQuantizedValueLabel(IAggregationField field, Object value)
	{
		if (value == null)
		{
			return Constants.cEmptyItemName;
		}

		// A value that is not a number is shown with toString even when a format is set.
		if ((numberFormat != null) && (value instanceof Number))
		{
			// The number is formatted as a double, so a long above 2^53 can lose precision in the
			// label.
			return numberFormat.format(((Number) value).doubleValue());
		}

		return value.toString();
	}


	@Override
	public String getLabel(IAggregationField field)
	{
		return field.getLabel();
	}


	@Override
	public DataType getType(IAggregationField field)
	{
		return field.getType();
	}


	@Override
	public IIdentityQuantizer createCopy(Sort newSort)
	{
		// Delegates to the two-argument createCopy with the current format, so only the sort
		// changes.
		return createCopy(newSort, numberFormat);
	}


	@Override
	public INumberFormat.Single getNumberFormat()
	{
		return numberFormat;
	}


	private static final XMLTag sFormatTag= XMLObjectTag.createObjectTag("number-format", INumberFormat.cRegistry);


	@Override
	public List<XMLTag> getXMLTags()
	{
		List<XMLTag> tags = super.getXMLTags();

		tags.add(sFormatTag);

		return tags;
	}


	@Override
	public Object getXMLTagValue(XMLTag tag)
	{
		if (tag == sFormatTag)
		{
			return numberFormat;
		}
		else
		{
			return super.getXMLTagValue(tag);
		}
	}


	@Override
	public void setXMLTagValue(XMLTag tag, Object value)
	{
		if (tag == sFormatTag)
		{
			numberFormat = (INumberFormat.Single) value;
		}
		else
		{
			super.setXMLTagValue(tag, value);
		}
	}


	/*
	 * @see com.sytalin.aggregation.core.api.IQuantizer#isEquivalent(com.sytalin.aggregation.core.api.IQuantizer)
	 */
	@Override
	public boolean isEquivalent(IQuantizer other)
	{
		if (super.isEquivalent (other))
		{
			final AbstractIdentityQuantizer o = (AbstractIdentityQuantizer) other;

			return ObjectUtilities.equals(o.numberFormat, this.numberFormat);
		}

		return false;
	}
}
