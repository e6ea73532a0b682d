/*
 * Keeps a format string, a list of date-time fields and a dates-only flag for quantizers that map
 * dates onto parts of a date. It builds the column label from them and saves and restores the
 * three settings as XML tags. The label is made by placing each field's toString text, cut before
 * any "(", into the format string through Printf. Constructors copy or add the given fields, and
 * getFields hands out a copy. Equivalence compares the format, the field list and the flag after
 * the superclass check of class and sort.
 */
package com.sytalin.aggregation.core.api.quantizer;

import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IDateFieldQuantizer;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.Printf;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.util.ObjectUtilities;
import com.subx.general.core.iapi.xml.XMLBooleanTag;
import com.subx.general.core.iapi.xml.XMLEnumTag;
import com.subx.general.core.iapi.xml.XMLListTag;
import com.subx.general.core.iapi.xml.XMLStringTag;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.Sort;

import java.util.List;

/**
 * Quantize dates by translating them to one or more fields of a date.
 */
public abstract class AbstractDateFieldQuantizer extends AbstractQuantizer
	implements IDateFieldQuantizer
{
	/**
	 * The constructors replace a null format with this empty string.
	 */
	protected String formatString = "";
	protected List<DateTimeField> fields = CollectionUtilities.createArrayList();
	protected boolean dateFieldsOnly;


	/*
	 * Constructors and initialization.
	 */

	public AbstractDateFieldQuantizer()
	{
		// The casts select the single-field constructor. It ignores both nulls, leaving no fields
		// and an empty format.
		this((String) null, (DateTimeField) null, false, Sort.Ascending);
	}


	public AbstractDateFieldQuantizer(String initialFormat,
		DateTimeField initialField, boolean initialDateFieldsOnly,
		Sort initialSort)
	{
		super(initialSort);

		if (initialFormat != null)
		{
			formatString = initialFormat;
		}
		if (initialField != null)
		{
			fields.add(initialField);
		}
		dateFieldsOnly = initialDateFieldsOnly;
	}


	public AbstractDateFieldQuantizer(String initialFormat,
		List<DateTimeField> initialFields, boolean initialDateFieldsOnly,
		Sort initialSort)
	{
		super(initialSort);

		if (initialFormat != null)
		{
			formatString = initialFormat;
		}
		if (initialFields != null)
		{
			// The list is copied, so later changes to the caller's list do not reach this
			// quantizer.
			fields = CollectionUtilities.createArrayList(initialFields);
		}
		dateFieldsOnly = initialDateFieldsOnly;
	}


	@Override
	public List<DateTimeField> getFields()
	{
		// Callers get a copy, and changing it leaves the stored fields untouched.
		return CollectionUtilities.createArrayList(fields);
	}


	@Override
	public String getFormat()
	{
		return formatString;
	}


	@Override
	public String getLabel(IAggregationField field)
	{
		String[] strings = new String[fields.size()];

		for (int ct = 0; ct < strings.length; ++ct)
		{
			String fieldLabel = fields.get(ct).toString();
			int index = fieldLabel.indexOf('(');
			// A check of index > 0 leaves a name that begins with "(" whole. For example,
			// "Year(yyyy)" becomes "Year".
			if (index > 0)
			{
				fieldLabel = fieldLabel.substring(0, index);
			}
			strings[ct] = fieldLabel;
		}

		// Each field name fills the next placeholder of formatString in list order. With no
		// fields, an empty array is passed.
		return Printf.format(formatString, strings);
	}


	@Override
	public DataType getType(IAggregationField field)
	{
		return DataType.Integer;
	}


	private static XMLTag sFormatTag = new XMLStringTag("format");
	private static XMLTag sDateFieldsTag = new XMLListTag("fields",
		new XMLEnumTag("field", DateTimeField.class));
	private static XMLTag sDateFieldsOnlyTag = new XMLBooleanTag("dates-only",
		false);


	@Override
	public List<XMLTag> getXMLTags()
	{
		List<XMLTag> tags = super.getXMLTags();
		tags.add(sFormatTag);
		tags.add(sDateFieldsTag);
		tags.add(sDateFieldsOnlyTag);

		return tags;
	}


	@Override
	public Object getXMLTagValue(XMLTag tag)
	{
		if (tag == sFormatTag)
		{
			return formatString;
		}
		else if (tag == sDateFieldsTag)
		{
			// Unlike getFields, this returns the stored list itself.
			return fields;
		}
		else if (tag == sDateFieldsOnlyTag)
		{
			return dateFieldsOnly;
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
			formatString = (String) value;
		}
		else if (tag == sDateFieldsTag)
		{
			// Stores the given list object itself, replacing the one built by the constructor.
			fields = ObjectUtilities.cast(value);
		}
		else if (tag == sDateFieldsOnlyTag)
		{
			dateFieldsOnly = (Boolean) value;
		}
		else
		{
			super.setXMLTagValue(tag, value);
		}
	}


	@Override
	public boolean isEquivalent(IQuantizer other)
	{
		if (super.isEquivalent(other))
		{
			AbstractDateFieldQuantizer o = (AbstractDateFieldQuantizer) other;

			if (!ObjectUtilities.equals(this.formatString, o.formatString)) {
				return false;
			}

			// List.equals compares in order, so the same fields in another order are not
			// equivalent.
			if (!this.fields.equals(o.fields)) {
				return false;
			}

			if (this.dateFieldsOnly != o.dateFieldsOnly) {
				return false;
			}

			return true;
		}
		return false;
	}
}
