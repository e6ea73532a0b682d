/*
 * Quantizer that groups a date column by chosen calendar parts and labels each group from those
 * same parts. createGrouping goes through the configured fields to decide which of year, month,
 * day and day-of-week the column-store date expression extracts. getQuantizedValueLabel reads the
 * group value as an integer-encoded SimpleDate, builds one string per configured field, and puts
 * them into the format string. Both methods use the fields list and formatString inherited from
 * the base class.
 */
package com.sytalin.aggregation.core.internal.columnstore.quantizer;

import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IDateFieldQuantizer;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.quantizer.AbstractDateFieldQuantizer;
import com.sytalin.aggregation.core.internal.columnstore.ColumnStoreField;
import com.sytalin.aggregation.core.internal.sql.Constants;
import com.subx.columnstore.api.SimpleDate;
import com.subx.columnstore.api.query.XGrouping;
import com.subx.columnstore.api.query.scalar.XColumnReference;
import com.subx.columnstore.api.query.scalar.XDateFields;
import com.subx.general.core.iapi.Printf;
import com.subx.general.data.core.api.Sort;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.List;

public class DateFieldQuantizer extends AbstractDateFieldQuantizer implements ColumnQuantizer, IDateFieldQuantizer {

	public static IQuantizer.Factory<DateFieldQuantizer> cFactory = 
		new ColumnQuantizer.Factory<DateFieldQuantizer>(DateFieldQuantizer.class);
	
	public DateFieldQuantizer() {}

	/**
	 * Only createCopy calls this constructor.
	 */
	private DateFieldQuantizer(String format, List<DateTimeField> fields, Sort sort) {
		super(format,fields,true,sort);
	}

	public IDateFieldQuantizer createCopy(String newFormat, List<DateTimeField> newFields, Sort sort) {
		return new DateFieldQuantizer(newFormat,newFields,sort);
	}
	
	/**
	 * Returns the same eleven fields whatever field is passed in.
	 */
	public List<DateTimeField> getAvailableDateFields(IAggregationField field) {
		return Arrays.asList(new DateTimeField[] { DateTimeField.Year, DateTimeField.ShortYear, DateTimeField.Month,
												   DateTimeField.Month2d, DateTimeField.MonthName, DateTimeField.MonthShortName,
												   DateTimeField.Day, DateTimeField.Day2d, DateTimeField.DayOfWeek,
												   DateTimeField.DayOfWeekName, DateTimeField.DayOfWeekShortName } );	
	}

	public String getQuantizedValueLabel(IAggregationField field, Object value) {
		if (value != null) {
			// A non-null value must be an Integer, because the cast throws ClassCastException for
			// any other type.
			SimpleDate date = SimpleDate.create(((Integer) value).intValue());
			// There is one string per configured field, stored in list order, and the array
			// becomes the format arguments in that order.
			String[] strings = new String[fields.size()];
			String string;
			int ct=0;
			for(DateTimeField f : fields) {
				// The string is reset for each field, so a field with no matching case adds an
				// empty string instead of the previous field's text.
				string = "";
				switch (f) {
				case Year:
					string = String.valueOf(date.getYear());
					break;
				case ShortYear:
					// The year keeps only its last two digits, so 123 gives "23", while a
					// one-digit year such as 5 becomes "05".
					string = String.valueOf(date.getYear());
					if (string.length() > 1) {
						string = string.substring(string.length() - 2);
					} else {
						string = "0" + string;
					}
					break;
				case Month:
				case Month2d:
					// The month is zero-based, so 0 prints as "1", or as "01" for Month2d.
					string = String.valueOf(date.getMonth()+1);
					if (f == DateTimeField.Month2d && string.length() < 2) {
						string = "0" + string;
					}
					break;
				case MonthName:
					// The zero-based month indexes the default locale's month names directly.
					string = DateFormatSymbols.getInstance().getMonths()[date.getMonth()];
					break;
				case MonthShortName:
					string = DateFormatSymbols.getInstance().getShortMonths()[date.getMonth()];
					break;
				case Day:
				case Day2d:
					// The day is treated as zero-based, so 0 prints as "1", or as "01" for Day2d.
					string = String.valueOf(date.getDay() + 1);
					if (f == DateTimeField.Day2d && string.length() < 2) {
						string = "0" + string;
					}
					break;
				case DayOfWeek:
					// The day-of-week number is printed as it is, with no offset added.
					string = String.valueOf(date.getDayOfWeek());
					break;
				case DayOfWeekName:
					// DateFormatSymbols weekday arrays start at index 1 (Calendar.SUNDAY), so the
					// zero-based day of week is shifted by one and 0 becomes index 1.
					string =  DateFormatSymbols.getInstance().getWeekdays()[date.getDayOfWeek()+1];
					break;
				case DayOfWeekShortName:
					string = DateFormatSymbols.getInstance().getShortWeekdays()[date.getDayOfWeek()+1];
					break;
				default:
					// Unsupported...
					break;
				}
				strings[ct++] = string;
			}
			
			return Printf.format(formatString, strings);			
		} else {
			// A null group value gets the shared empty-item name instead of a formatted label.
			return Constants.cEmptyItemName;
		}
	}

	public XGrouping createGrouping(ColumnStoreField field, boolean summarize) {
		// Several fields of one kind set the same flag, so Month2d and MonthName together still
		// ask only for the month to be extracted.
		boolean year=false, month=false, day=false, dayofweek=false;
		for(DateTimeField f : fields) {
			switch (f) {
				case Year:
				case ShortYear:
					year = true;
					break;
				case Month:
				case Month2d:
				case MonthName:
				case MonthShortName:
					month = true;
					break;
				case Day:
				case Day2d:
					day = true;
					break;
				case DayOfWeek:
				case DayOfWeekName:
				case DayOfWeekShortName:
					dayofweek = true;
					break;
				default:
					// Unsupported.
					break;
			}
		}

		// Only the flagged parts are extracted, and if no configured field matched a case, all
		// four flags stay false.
		return XGrouping.cFactory.create(XDateFields.cFactory.create(XColumnReference.cFactory.create(field.getColumnDefinition()),
										 year, month, day, dayofweek), 
										 summarize);	
	}
	
	public boolean canAutoSummarize(IAggregationField field) {
		return true;
	}
	
}
