/*
 * Turns date-time values into text group labels and into a column-store grouping over the matching
 * date parts. Each instance holds an ordered list of DateTimeField parts, a MessageFormat pattern
 * and a sort. getNonEmptyQuantizedValueLabel renders each part of one value as text and fills the
 * pattern slot by slot. createGrouping reduces the same list to on/off flags for year, month, day,
 * weekday, hour, minute, second and millisecond. Copies go through the three-argument createCopy,
 * so the fields and format are carried across explicitly.
 */
package com.sytalin.aggregation.core.internal.columnstore.quantizer;

import com.sytalin.aggregation.core.api.AggregatorRuntimeException;
import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IDateFieldQuantizer;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.quantizer.AbstractDateFieldQuantizer;
import com.sytalin.aggregation.core.internal.columnstore.ColumnStoreField;
import com.subx.columnstore.api.SimpleDateTime;
import com.subx.columnstore.api.query.XGrouping;
import com.subx.columnstore.api.query.scalar.XColumnReference;
import com.subx.columnstore.api.query.scalar.XDateTimeFields;
import com.subx.columnstore.internal.query.scalar.DateTimeFields;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.Sort;

import java.text.DateFormatSymbols;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 
 *The DateTimeFieldQuantizer class allows date-time fields to be grouped
 *by parts of the date/time value.
 *This quantizer is for use with fields that contain full date and time
 *information (or full date only).
 *
 */
public class DateTimeFieldQuantizer extends AbstractDateFieldQuantizer implements ColumnQuantizer {

    /**
     * Factory that pairs this class with the display label read from the message bundle.
     */
    public static IQuantizer.Factory<DateTimeFieldQuantizer> cFactory = new ColumnQuantizer.Factory<>(
            DateTimeFieldQuantizer.class,
            Messages.getString("DateTimeFieldQuantizer.Label")); //$NON-NLS-1$

    /**
     * Default constructor (results in grouping sorted by year first, month name
     * second).
     */
    public DateTimeFieldQuantizer() {
        // The list order sets the placeholder index, so {0} gets the year and {1} the short month
        // name; a value in March 1999 labels as "1999-Mar" under an English default locale.
        this("{0}-{1}", Arrays.asList(DateTimeField.Year,  //$NON-NLS-1$
                DateTimeField.MonthShortName), Sort.Ascending);
    }

    /**
     * Constructor.
     *
     * @param format    format specifier for composite label ("{0}-{1}" results in
     *                  "2001-Jan", for example).
     * @param fields    list of fields to include in the element label (first to last)
     * @param sort      sort order for the quantized elements
     */
    public DateTimeFieldQuantizer(String format, List<DateTimeField> fields,
                                  Sort sort) {
        // The base class stores the format and field list as formatString and fields, which the
        // label and grouping methods below read.
        super(format, fields, false, sort);
    }

    @Override
    public IQuantizer createCopy(Sort newSort) {
        // Keeps the current format and field list and changes only the sort, by delegating to the
        // three-argument overload.
        return createCopy(formatString, fields, newSort);
    }

    @Override
    public DataType getType(IAggregationField field) {
        // Labels always come out of MessageFormat, so the quantized type is String whatever the
        // field's own type.
        return DataType.String;
    }

    @Override
    public IDateFieldQuantizer createCopy(String newFormat,
                                          List<DateTimeField> newFields, Sort sort) {
        return new DateTimeFieldQuantizer(newFormat, newFields, sort);
    }

    @Override
    public List<DateTimeField> getAvailableDateFields(IAggregationField field) {
        // Returns the same sixteen parts whatever field is passed; they are exactly the constants
        // both switch statements below handle, so any part offered here yields a label and a
        // grouping flag.
        return Arrays.<DateTimeField> asList(
            DateTimeField.Year, DateTimeField.ShortYear, 
            DateTimeField.Month, DateTimeField.Month2d, DateTimeField.MonthName,
                DateTimeField.MonthShortName, DateTimeField.Day,
                DateTimeField.Day2d,
            DateTimeField.DayOfWeek, DateTimeField.DayOfWeekName,
                DateTimeField.DayOfWeekShortName, DateTimeField.Hour,
                DateTimeField.Hour2d,
            DateTimeField.Minute, DateTimeField.Second, DateTimeField.Millisecond);
    }

    @Override
    protected String getNonEmptyQuantizedValueLabel(IAggregationField field,
                                                    Object value) {
        SimpleDateTime date;

        // Three forms are accepted: a SimpleDateTime used as is, a java.util.Date converted, or a
        // String parsed by DateTimeFields.parse; any other type throws AggregatorRuntimeException
        // naming its class.
        if (value instanceof SimpleDateTime) {
            date = (SimpleDateTime) value;
        } else if (value instanceof Date) {
            date = SimpleDateTime.create((Date) value);
        } else if (value instanceof String) {
            date = DateTimeFields.parse(value.toString());
        } else {
            throw new AggregatorRuntimeException(
                "DateTimeField unable to handle value of type " + value.getClass()); //$NON-NLS-1$
        }

        // One entry per field, in list order, so field i fills placeholder {i}.
        String[] strings = new String[fields.size()];

        int ct = 0;
        for (DateTimeField f : fields) {
            // Starts empty, so a constant with no case below contributes an empty string instead
            // of failing.
            String string = ""; //$NON-NLS-1$

            switch (f) {
            case Year:
                string = String.valueOf(date.getYear());
                break;
            case ShortYear:
                // Keeps the last two digits, so 2001 gives "01" and 1987 gives "87"; a one-digit
                // year such as 5 is padded to "05".
                string = String.valueOf(date.getYear());
                
                if (string.length()>1) {
                    string = string.substring(string.length()-2);
                } else {
                    string = "0"+string; //$NON-NLS-1$
                }
                break;
            case Month:
            case Month2d:
                // getMonth is zero-based here, so 1 is added for the number; only Month2d pads, so
                // index 2 gives "03" there and "3" for Month.
                string = String.valueOf(date.getMonth() + 1);
                if (f == DateTimeField.Month2d && string.length()<2) {
                    string = "0"+string; //$NON-NLS-1$
                }
                break;
            case  MonthShortName:
                // Names come from the JVM default locale and are indexed directly by the
                // zero-based month, so index 0 is the first month.
                string = DateFormatSymbols.getInstance().getShortMonths()[date.getMonth()];
                break;
            case  MonthName:
                string = DateFormatSymbols.getInstance().getMonths()[date.getMonth()];
                break;
            case Day: 
            case Day2d:
                string = String.valueOf(date.getDay());
                if (f == DateTimeField.Day2d && string.length()<2) {
                    string = "0"+string; //$NON-NLS-1$
                }
                break;
            case  DayOfWeek:
                // The number is emitted as returned. The name cases below index DateFormatSymbols
                // weekday arrays, which follow the Calendar layout with slot 0 empty and Sunday at
                // 1, so the same value must use that scheme to pick the right name.
                string = String.valueOf(date.getDayOfWeek());
                break;
            case  DayOfWeekShortName:
                string = DateFormatSymbols.getInstance().getShortWeekdays()[date.getDayOfWeek()];
                break;
            case  DayOfWeekName:
                string = DateFormatSymbols.getInstance().getWeekdays()[date.getDayOfWeek()];
                break;

            case Hour:
            case Hour2d:
                string = String.valueOf(date.getHour());
                if (f == DateTimeField.Hour2d && string.length()<2) {
                    string = "0"+string; //$NON-NLS-1$
                }
                break;
            case Minute:
                string = String.valueOf(date.getMinute());
                // Minute and Second are always padded to two digits (5 becomes "05"), unlike Day
                // and Hour, which have separate padded variants.
                if (string.length()<2) {
                    string = "0"+string; //$NON-NLS-1$
                }
                break;
            case Second:
                string = String.valueOf(date.getSecond());
                if (string.length()<2) {
                    string = "0"+string; //$NON-NLS-1$
                }
                break;
            case Millisecond:
                string = String.valueOf(date.getMillisecond());
                // Pads to three digits: 7 becomes "007", 45 becomes "045", and 123 is unchanged.
                if (string.length()==1) {
                    string = "00"+string; //$NON-NLS-1$
                } else if (string.length()==2) {
                    string = "0"+string; //$NON-NLS-1$
                }
                break;
            default:
                break;
            }
            
            strings[ct++] = string;
        }

        // The cast passes the array as the varargs list rather than as a single argument.
        // MessageFormat leaves a placeholder with no matching field, such as {2} with two fields,
        // as literal text, and drops fields that have no placeholder.
        return MessageFormat.format(formatString, (Object[])strings);
    }

    /**
     * Creates a grouping based on a field that contains SimpleDateTime values.
     *
     * @param field     the field to be grouped
     * @param summarize true if the grouping should automatically summarize
     * @return grouping expression
     */
    @Override
    public XGrouping createGrouping(ColumnStoreField field, boolean summarize) {
        // One flag per date part. Several label fields share a part: Month, Month2d, MonthName and
        // MonthShortName all set month, so listing two of them groups no finer than listing one.
        boolean year=false;
        boolean month=false;
        boolean day=false;
        boolean dayofweek=false;
        boolean hour=false;
        boolean minute=false;
        boolean second=false;
        boolean millis=false;

        // Unlike the label method, which yields an empty string for an unhandled constant, this
        // switch throws, so a new DateTimeField must be added here before it can be grouped.
        for (DateTimeField f : fields) {
            switch (f) {
            case Year:
            case ShortYear: 
                year=true;
                break;
            case Month2d:
            case MonthName:
            case MonthShortName:
            case Month:
                month=true;
                break;
            case Day2d:
            case Day:
                day=true;
                break;
            case DayOfWeekName:
            case DayOfWeekShortName:
            case DayOfWeek:
                dayofweek=true;
                break;
            case Hour2d:
            case Hour:
                hour=true;
                break;
            case Minute:
                minute=true;
                break;
            case Second:
                second=true;
                break;
            case Millisecond:
                millis=true;
                break;
            default:
                throw new RuntimeException("Unexpected datetime field type: "+f); //$NON-NLS-1$
            }
        }
        
        // The flags go positionally after the column reference, so their order must match the
        // create parameters. The grouping splits on date parts, not on label text: Year plus
        // MonthShortName groups by year and month.
        return XGrouping.cFactory.create(XDateTimeFields.cFactory.create(
                XColumnReference.cFactory.create(field.getColumnDefinition()),year,
                month, day, dayofweek, hour, minute, second, millis),
            summarize);
    }

    @Override
    public boolean canAutoSummarize(IAggregationField field) {
        // True for every field, whichever parts are selected.
        return true;
    }
}
