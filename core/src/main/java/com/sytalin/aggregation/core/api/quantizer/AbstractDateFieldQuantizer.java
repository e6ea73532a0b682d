package com.sytalin.aggregation.core.api.quantizer;

import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IDateFieldQuantizer;
import com.sytalin.aggregation.core.iapi.AggregationUtils;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.util.ObjectUtilities;
import com.subx.general.core.iapi.xml.XMLBooleanTag;
import com.subx.general.core.iapi.xml.XMLEnumTag;
import com.subx.general.core.iapi.xml.XMLListTag;
import com.subx.general.core.iapi.xml.XMLStringTag;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.Sort;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An abstract implementation of a date quantizer.
 * <p>
 * The date converter extracts field values from an aggregation field value of a
 * date field (such as a DateTime member or Date member).
 * <p>
 * The fields to use are specified in a list.
 * 
 * 
 */
public abstract class AbstractDateFieldQuantizer extends AbstractQuantizer implements IDateFieldQuantizer {
	/**
	 * The format for generating the string.
	 */
	protected String formatString = "";

	/**
	 * The fields to use.
	 */
	protected List<DateTimeField> fields = new ArrayList<DateTimeField>();

	/**
	 * Specify if only date fields are used.
	 */
	protected boolean dateFieldsOnly;

	/**
	 * Construct an empty state.
	 */
	public AbstractDateFieldQuantizer() {
		// The cast picks the single-field constructor, since a bare null would match both the
		// field and the list overloads.
		this(null, (DateTimeField) null, false, Sort.Ascending);
	}

	/**
	 * Construct a single date field.
	 * 
	 * @param formatString
	 *            The format of the label; may be null for default (empty)
	 * @param field
	 *            The date time field.
	 * @param dateFieldsOnly
	 *            True if only date fields are used.
	 * @param sort
	 *            The sort.
	 */
	public AbstractDateFieldQuantizer(String formatString, DateTimeField field, boolean dateFieldsOnly, Sort sort) {
		super(sort);
		// A null format string keeps the empty default.
		if (formatString != null) {
			this.formatString = formatString;
		}
		if (field != null) {
			// A null field leaves the field list empty rather than holding a null entry.
			this.fields.add(field);
		}
		this.dateFieldsOnly = dateFieldsOnly;
	}

	/**
	 * Construct a multiple date fields.
	 * 
	 * @param formatString
	 *            The format of the label; may be null for default (empty)
	 * @param fields
	 *            The date time fields.
	 * @param dateFieldsOnly
	 *            True if only date fields are used.
	 * @param sort
	 *            The sort.
	 */
	public AbstractDateFieldQuantizer(String formatString, List<DateTimeField> fields, boolean dateFieldsOnly, Sort sort) {
		super(sort);
		if (formatString != null) {
			this.formatString = formatString;
		}
		if (fields != null) {
			// The list is copied, so later changes to the caller's list do not affect this
			// quantizer.
			this.fields = new ArrayList<DateTimeField>(fields);
		}
		this.dateFieldsOnly = dateFieldsOnly;
	}

	/**
	 * Get the date fields.
	 * 
	 * @return The date fields.
	 */
	@Override
	public List<DateTimeField> getFields() {
		// A copy is returned, so callers cannot change the quantizer's fields through it.
		return new ArrayList<DateTimeField>(fields);
	}

	/**
	 * Get the format string to translate field values.
	 * 
	 * @return The format string. Never null.
	 */
	@Override
	public String getFormat() {
		return formatString;
	}

	/**
	 * Get the label by filling the format string with the category names of
	 * the date fields, each cut before an opening parenthesis.
	 * 
	 * @param field
	 *            The field.
	 * @return The label.
	 */
	@Override
	public String getLabel(IAggregationField field) {
		// The array is typed Object[] so it is passed as the varargs argument array. Element ct
		// fills placeholder {ct}.
		Object[] strings = new String[this.fields.size()];
		for (int ct = 0; ct < strings.length; ++ct) {
			String fieldLabel = AggregationUtils.getCategoryNameForDateField(this.fields.get(ct));
			int index = fieldLabel.indexOf('(');
			// Only a parenthesis after the first character cuts the label. "Year (yyyy)" becomes
			// "Year " with the trailing space kept, while a label starting with '(' stays whole.
			if (index > 0) {
				fieldLabel = fieldLabel.substring(0, index);
			}
			strings[ct] = fieldLabel;
		}
		// MessageFormat treats apostrophes as quote characters, so a literal apostrophe in the
		// format must be doubled. An empty format yields an empty label.
		return MessageFormat.format(this.formatString, strings);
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
		return DataType.Integer; /* most likely, want this to be a dimension */
	}

	private static XMLTag sFormatTag = new XMLStringTag("format");
	private static XMLTag sDateFieldsTag = new XMLListTag("fields", new XMLEnumTag("field", DateTimeField.class));
	private static XMLTag sDateFieldsOnlyTag = new XMLBooleanTag("dates-only", false);

	/**
	 * Get the list of valid XML tags for several parameters.
	 * <p>
	 * This includes everything required to customize the converter.
	 * 
	 * @return The list of valid XML tags.
	 */
	@Override
	public List<XMLTag> getXMLTags() {
		List<XMLTag> tags = super.getXMLTags();
		tags.add(sFormatTag);
		tags.add(sDateFieldsTag);
		tags.add(sDateFieldsOnlyTag);
		return tags;
	}

	/**
	 * Get an XML tag value of a specific tag.
	 * <p>
	 * This class recognizes that this class includes many parameters. Subclasses
	 * using other tags must check for tags before if these are used too.
	 * 
	 * @param tag
	 *            The tag the subclass laid out.
	 * @return The value for the tag.
	 */
	@Override
	public Object getXMLTagValue(XMLTag tag) {
		if (tag == sFormatTag) {
			return formatString;
		} else if (tag == sDateFieldsTag) {
			// This returns the stored list itself, not the copy that getFields makes.
			return fields;
		} else if (tag == sDateFieldsOnlyTag) {
			return dateFieldsOnly;
		} else {
			return super.getXMLTagValue(tag);
		}
	}

	/**
	 * Set an XML tag value of a specific tag.
	 * <p>
	 * This class recognizes that this class includes many parameters.
	 * Subclasses using other tags must check for tags before if these are used
	 * too.
	 * 
	 * @param tag
	 *            The tag the subclass laid out.
	 * @param value
	 *            The value for the tag.
	 */
	@Override
	public void setXMLTagValue(XMLTag tag, Object value) {
		if (tag == sFormatTag) {
			this.formatString = ((String) value);
		} else if (tag == sDateFieldsTag) {
			// The list read from XML is stored as is, without the copy the constructors make.
			fields = ObjectUtilities.cast(value);
		} else if (tag == sDateFieldsOnlyTag) {
			dateFieldsOnly = (boolean) value;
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
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (dateFieldsOnly ? 1231 : 1237);
		result = prime * result + ((fields == null) ? 0 : fields.hashCode());
		result = prime * result + ((formatString == null) ? 0 : formatString.hashCode());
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
		AbstractDateFieldQuantizer other = (AbstractDateFieldQuantizer) obj;
		if (dateFieldsOnly != other.dateFieldsOnly) {
			return false;
		}
		// List equality depends on order. The same fields in another order are unequal, which is
		// consistent with placeholders being filled by position.
		if (!Objects.equals(fields, other.fields)) {
			return false;
		}
		if (!Objects.equals(formatString, other.formatString)) {
			return false;
		}

		return true;
	}
}
