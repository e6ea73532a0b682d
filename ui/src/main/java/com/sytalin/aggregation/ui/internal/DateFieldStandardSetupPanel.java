/*
 * Edits a date quantizer in terms of year, month and day. Each part has a checkbox that includes
 * it and a combo that picks its representation, and further combos pick the field order and the
 * separator. setup reads an existing quantizer into these flags and fields, and the UI then edits
 * that state directly through ValueAction getters and setters. The include toggles rebuild the
 * chosen Format, and update refreshes the registered updatables and a sample preview.
 * getAggregator turns the state back into quantizers: either one copy whose format joins several
 * placeholders, or, for the separate-categories choice, a list of single-field copies.
 */
package com.sytalin.aggregation.ui.internal;

import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IDateFieldQuantizer;
import com.sytalin.aggregation.ui.internal.DateFieldQuantizerSetupPanel.Separator;
import com.subx.general.core.api.numberformat.LocaleResolver;
import com.subx.general.data.core.api.Sort;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.iapi.UIUtilities;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.widgets.CheckBox;
import com.subx.general.ui.iapi.widgets.ComboBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Editing panel for special "standard" format using Month, Day, Year fields. This panel sets up
 * calendar-based instances of IDateFieldQuantizer, which can be returned as either a single
 * aggregator or a list of aggregators.
 *
 */
@SuppressWarnings("nls")
public class DateFieldStandardSetupPanel extends UpdatablePanel {
    private static final String EMPTY_STRING = ""; //$NON-NLS-1$

    private static final String DASH = "-";

    /**
     * Holds a field-order label whose parts are joined by "-", and that dash is replaced by the
     * chosen separator only when the label is displayed. When separateCategories is set, the label
     * is a message rather than an order, and the result becomes one quantizer per field.
     */
    static class Format {
        private final String label;
        private final boolean separateCategories;

        private Format(String lab, boolean twoCat) {
            label = lab;
            separateCategories = twoCat;
        }

        private Format(String lab) {
            this(lab, false);
        }

        public String getDisplayString(Separator separator) {
            return label.replace(DASH, separator.getCharacter());
        }

        public boolean isSeparateCategories() {
            return separateCategories;
        }

        @Override
        public String toString() {
            return label;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((label == null) ? 0 : label.hashCode());
            result = prime * result + (separateCategories ? 1231 : 1237);
            return result;
        }

        /**
         * Equality covers both the label and the flag. This lets a Format rebuilt from names in
         * setup or updateFormat equal the matching list entry.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Format other = (Format) obj;
            if (label == null) {
                if (other.label != null)
                    return false;
            } else if (!label.equals(other.label))
                return false;
            if (separateCategories != other.separateCategories)
                return false;
            return true;
        }

    }

    private static final String MONTH = Messages.getString("DateFieldStandardSetupPanel.Month"); //$NON-NLS-1$
    private static final String DAY = Messages.getString("DateFieldStandardSetupPanel.Day"); //$NON-NLS-1$
    private static final String YEAR = Messages.getString("DateFieldStandardSetupPanel.Year"); //$NON-NLS-1$

    /**
     * In each list the first entry is the separate-categories choice, which getFormatOptions drops
     * when multiple results are not allowed. Labels are later split on "-", which assumes that the
     * localized names contain no dash.
     */
    private static List<Format> yearMonthFormats = Arrays.asList(
            new Format(Messages.getString("DateFieldStandardSetupPanel.SeparateCategories2"), true),
            new Format(YEAR + "-" + MONTH), new Format(MONTH + "-" + YEAR));
    private static List<Format> monthDayFormats = Arrays.asList(
            new Format(Messages.getString("DateFieldStandardSetupPanel.SeparateCategories2"), true),
            new Format(MONTH + "-" + DAY), new Format(DAY + "-" + MONTH));
    private static List<Format> yearDayFormats = Arrays.asList(
            new Format(Messages.getString("DateFieldStandardSetupPanel.SeparateCategories2"), true),
            new Format(YEAR + "-" + DAY), new Format(DAY + "-" + YEAR));
    private static List<Format> yearMonthDayFormats = Arrays.asList(
            new Format(Messages.getString("DateFieldStandardSetupPanel.SeparateCategories3"), true),
            new Format(MONTH + "-" + DAY + "-" + YEAR), new Format(DAY + "-" + MONTH + "-" + YEAR),
            new Format(YEAR + "-" + MONTH + "-" + DAY));

    /**
     * These lists drive the representation combos. setup also uses them to sort a quantizer's
     * fields into year, month and day.
     */
    protected List<DateTimeField> monthOptions = Arrays.asList(DateTimeField.Month,
            DateTimeField.Month2d, DateTimeField.MonthName, DateTimeField.MonthShortName);
    protected List<DateTimeField> yearOptions = Arrays.asList(DateTimeField.Year,
            DateTimeField.ShortYear);
    protected List<DateTimeField> dayOptions = Arrays.asList(DateTimeField.Day,
            DateTimeField.Day2d);

    /**
     * Starts as year followed by month. setup replaces it.
     */
    protected Format format = yearMonthFormats.get(1);
    protected Separator separator = Separator.DASH;

    /**
     * The has flags record whether each part is included. The field variables hold the chosen
     * representation, and setup fills them with defaults even for parts that are not included.
     */
    private boolean hasMonth, hasYear, hasDay;
    private DateTimeField yearField, monthField, dayField;

    private IDateFieldQuantizer quantizer;
    private JTextArea previewText;
    private boolean allowMultipleReturn = true;

    public DateFieldStandardSetupPanel() {
        setLayout(new BorderLayout());
        add(createYearMonthPanel(), BorderLayout.CENTER);
    }

    /**
     * Day of year is offered only when the quantizer reports it as available for the field. The
     * separator is read from index 3, which is the character after "{0}", and only when the format
     * is long enough to contain it.
     */
    protected void setup(IAggregationField field, IDateFieldQuantizer dfq, boolean allowMultiple) {
        this.quantizer = dfq;
        this.allowMultipleReturn = allowMultiple;
        if (dfq.getAvailableDateFields(field).contains(DateTimeField.DayOfYear)) {
            dayOptions = Arrays.asList(DateTimeField.Day, DateTimeField.Day2d,
                    DateTimeField.DayOfYear);
        }
        String dqfFormat = dfq.getFormat();
        if (dqfFormat.length() > 3) {
            separator = Separator.fromCharacter(dqfFormat.charAt(3));
        }
        List<DateTimeField> fields = new ArrayList<>(dfq.getFields());
        // For each part, the first quantizer field found in that part's option list is taken. A
        // field outside all three lists is ignored.
        yearField = fields.stream().filter(f -> yearOptions.contains(f)).findFirst().orElse(null);
        monthField = fields.stream().filter(f -> monthOptions.contains(f)).findFirst().orElse(null);
        dayField = fields.stream().filter(f -> dayOptions.contains(f)).findFirst().orElse(null);

        // A quantizer with no recognised year, month or day field opens with year included, so at
        // least one part is always checked after setup.
        if (yearField == null && monthField == null && dayField == null) {
            yearField = DateTimeField.Year;
        }

        // The flags are captured before the defaults below fill in the null fields, so a defaulted
        // part still starts unchecked.
        hasMonth = monthField != null;
        hasYear = yearField != null;
        hasDay = dayField != null;

        if (yearField == null) {
            yearField = DateTimeField.Year;
        }
        if (monthField == null) {
            monthField = DateTimeField.Month;
        }
        if (dayField == null) {
            dayField = DateTimeField.Day;
        }

        // Rebuilds the order from the quantizer's own field order. For example, the fields
        // [Month2d, Year] give the label month-then-year.
        format = getFormat(fields);
        update();
    }

    private Format getFormat(List<DateTimeField> fields) {
        // Fields are matched by identity against the three chosen fields. A field that matches
        // none of them maps to null.
        String label = fields.stream().map(f -> {
            if (f == yearField) {
                return YEAR;
            } else if (f == monthField) {
                return MONTH;
            } else if (f == dayField) {
                return DAY;
            }
            return null;
        }).collect(Collectors.joining(DASH));
        // An empty field list yields an empty label, which falls back to year alone.
        if (label.isEmpty()) {
            label = YEAR;
        }
        return new Format(label);
    }

    protected JPanel createYearMonthPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0"));

        panel.add(new JLabel(Messages.getString("DateFieldStandardSetupPanel.IncludeLabel")), //$NON-NLS-1$
                ""); //$NON-NLS-1$
        panel.add(new JLabel(Messages.getString("DateFieldStandardSetupPanel.DisplayLabel")), //$NON-NLS-1$
                "wrap"); //$NON-NLS-1$

        panel.add(new CheckBox(new ValueAction<Boolean>(
                Messages.getString("DateFieldStandardSetupPanel.Year"), this::hasYear, this::showYear))); //$NON-NLS-1$
        // Each representation combo is enabled only while its part is checked.
        ValueAction<DateTimeField> yearAction = new ValueAction<>(this::getYearField,
                this::setYearField).setEnabler(this::hasYear).setOptionsGetter(() -> yearOptions);
        panel.add(new ComboBox(yearAction, true, false), "growx, wrap");

        panel.add(new CheckBox(new ValueAction<Boolean>(
                Messages.getString("DateFieldStandardSetupPanel.Month"), this::hasMonth, this::showMonth))); //$NON-NLS-1$
        ValueAction<DateTimeField> monthAction = new ValueAction<>(this::getMonthField,
                this::setMonthField).setEnabler(this::hasMonth).setOptionsGetter(() -> monthOptions);
        panel.add(new ComboBox(monthAction, true, false), "growx, wrap");

        panel.add(new CheckBox(new ValueAction<Boolean>(
                Messages.getString("DateFieldStandardSetupPanel.Day"), this::hasDay, this::showDay))); //$NON-NLS-1$
        ValueAction<DateTimeField> dayAction = new ValueAction<>(this::getDayField,
                this::setDayField).setEnabler(this::hasDay).setOptionsGetter(() -> dayOptions);
        panel.add(new ComboBox(dayAction, true, false), "growx, wrap 10");

        JPanel formatSelectorPanel = new JPanel(new MigLayout("insets 0"));
        formatSelectorPanel
                .add(new JLabel(Messages.getString("DateFieldStandardSetupPanel.FormatLabel")), //$NON-NLS-1$
                        "spanx, wrap");

        // The combo stores the Format but renders its label with the current separator, so the
        // displayed order follows the separator choice.
        @SuppressWarnings("serial")
        ComboBox<Format> formatCombo = new ComboBox<Format>(
                new ValueAction<>(() -> format, v -> format = v)
                        .setOptionsGetter(this::getFormatOptions),
                false, false, false) {
            @Override
            protected String getValueString(Format value) {
                return value.getDisplayString(separator);
            }
        };
        formatSelectorPanel.add(formatCombo, "growx, pushx");
        ComboBox<Separator> combo =
                new ComboBox<>(new ValueAction<>(() -> separator, this::setSeparator)
                        .setOptionsGetter(() -> Arrays.asList(Separator.values())));
        formatSelectorPanel.add(combo, "wrap");
        // The order and separator row is shown only when at least two parts are checked, because a
        // single part has no order to choose.
        addUpdatable(
                () -> formatSelectorPanel.setVisible(hasMonth && hasYear || hasMonth && hasDay
                        || hasYear && hasDay));
        // The separator combo is hidden for separate categories, because each category then has
        // only one field.
        addUpdatable(() -> combo.setVisible(!format.isSeparateCategories()));
        panel.add(formatSelectorPanel, "spanx, grow, wrap");

        panel.add(new JLabel(Messages.getString("DateFieldStandardSetupPanel.ExampleLabel")), //$NON-NLS-1$
                "gapy 8, wrap"); //$NON-NLS-1$

        previewText = UIUtilities.createNonInteractiveTextArea();
        previewText.setBackground(Color.WHITE);
        // The preview box is pinned to the height of one text field line.
        panel.add(new JScrollPane(previewText, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), MessageFormat.format(
                        "spanx, growx, height {0,number,#}!", new JTextField().getPreferredSize().height));

        return panel;
    }

    /**
     * Year, month and day together use the three-part list, month with day and day with year have
     * their own lists, and every other combination falls back to the year-month list. Without
     * multiple return, the leading separate-categories entry is cut off.
     */
    protected List<Format> getFormatOptions() {
        List<Format> formats;
        if (hasYear && hasMonth && hasDay) {
            formats = yearMonthDayFormats;
        } else if (hasMonth && hasDay) {
            formats = monthDayFormats;
        } else if (hasDay && hasYear) {
            formats = yearDayFormats;
        } else {
            formats = yearMonthFormats;
        }
        if (!allowMultipleReturn) {
            return formats.subList(1, formats.size());
        } else {
            return formats;
        }
    }

    /**
     * The fields are non-null after setup, so in practice this is true when any part is checked.
     */
    public boolean isValidSetup() {
        return (hasYear && yearField != null) || (hasMonth && monthField != null)
                || (hasDay && dayField != null);
    }

    public Object getAggregator() {
        // Each checked part becomes its own copy with the single placeholder "{0}", added in year,
        // month, day order, so the caller receives a List rather than a single quantizer.
        if (format.isSeparateCategories()) {
            List<IDateFieldQuantizer> quantizers = new ArrayList<>();
            String singleFieldFormat = "{0}";
            if (hasYear)
                quantizers.add(quantizer.createCopy(singleFieldFormat,
                        Arrays.asList(yearField), Sort.Ascending));
            if (hasMonth)
                quantizers.add(quantizer.createCopy(singleFieldFormat,
                        Arrays.asList(monthField), Sort.Ascending));
            if (hasDay)
                quantizers.add(quantizer.createCopy(singleFieldFormat,
                        Arrays.asList(dayField), Sort.Ascending));
            return quantizers;
        } else {
            List<DateTimeField> fields = new ArrayList<>();
            StringBuilder quantizerFormat = new StringBuilder();
            // Builds one placeholder per label part, joined by the separator. For example,
            // day-month-year with SLASH gives "{0}/{1}/{2}" with the fields [day, month, year].
            String[] formats = format.toString().split("\\" + DASH);
            for (int ct = 0; ct < formats.length; ct++) {
                if (ct > 0) {
                    quantizerFormat.append(separator.getCharacter());
                }
                quantizerFormat.append('{').append(ct).append('}');
                String prototype = formats[ct];
                if (Objects.equals(prototype, DAY)) {
                    fields.add(dayField);
                } else if (Objects.equals(prototype, MONTH)) {
                    fields.add(monthField);
                } else if (Objects.equals(prototype, YEAR)) {
                    fields.add(yearField);
                } else {
                    // A part matching no name falls back to the first checked field, trying year,
                    // then month, then day.
                    fields.add(hasYear ? yearField : (hasMonth ? monthField : dayField));
                }
            }
            return quantizer.createCopy(quantizerFormat.toString(), fields, Sort.Ascending);
        }
    }

    /**
     * Refreshes the updatables first and then the preview, so the visibility and the example text
     * stay in step with the state.
     */
    @Override
    public void update() {
        super.update();
        updatePreview();
    }

    protected void updatePreview() {
        // The label is empty when no part is checked, and the preview is then cleared.
        if (format.toString().isEmpty()) {
            previewText.setText(null);
        } else if (format.isSeparateCategories()) {
            // Lists each checked part's sample after the categories label, with every entry
            // followed by " | ", including the last.
            String sep = " | ";
            StringBuilder b = new StringBuilder();
            b.append(Messages.getString("DateFieldStandardSetupPanel.CategoriesLabel")).append(
                    sep);
            if (hasYear)
                b.append(previewYear()).append(sep);
            if (hasMonth)
                b.append(previewMonth()).append(sep);
            if (hasDay)
                b.append(previewDay()).append(sep);
            previewText.setText(b.toString());
        } else {
            // Maps each label part to its sample and joins the samples with the separator. For
            // example, Month2d and Day2d with DOT give "06.08".
            String[] formats = format.toString().split("\\-");
            String result = Stream.of(formats).map(this::getPreview)
                    .collect(Collectors.joining(separator.getCharacter()));
            previewText.setText(result);
        }
    }

    private String getPreview(String prototype) {
        if (Objects.equals(prototype, DAY)) {
            return previewDay();
        } else if (Objects.equals(prototype, MONTH)) {
            return previewMonth();
        } else if (Objects.equals(prototype, YEAR)) {
            return previewYear();
        }
        return EMPTY_STRING;
    }

    /**
     * Returns a sample for a fixed date of the 6th month. The name forms come from messages.
     */
    private String previewMonth() {
        if (!hasMonth)
            return EMPTY_STRING;
        switch (monthField) {
            case Month:
                return "6"; //$NON-NLS-1$
            case Month2d:
                return "06"; //$NON-NLS-1$
            case MonthName:
                return Messages.getString("DateFieldStandardSetupPanel.June"); //$NON-NLS-1$
            case MonthShortName:
                return Messages.getString("DateFieldStandardSetupPanel.ShortJune"); //$NON-NLS-1$
        }
        return EMPTY_STRING;
    }

    /**
     * Uses the current year from a calendar in the resolved locale. Any representation other than
     * Year drops the first two characters, so a four-digit year shows its last two digits.
     */
    private String previewYear() {
        if (!hasYear())
            return EMPTY_STRING;
        java.util.Calendar calendar = Calendar.getInstance(LocaleResolver.unassessedFormatDefault());
        String year = Integer.toString(calendar.get(Calendar.YEAR));
        return yearField == DateTimeField.Year ? year : year.substring(2);
    }

    /**
     * Fixed sample day numbers; the day-of-year sample is 122.
     */
    private String previewDay() {
        if (!hasDay())
            return EMPTY_STRING;
        if (dayField == DateTimeField.Day)
            return "8"; //$NON-NLS-1$
        if (dayField == DateTimeField.Day2d)
            return "08"; //$NON-NLS-1$
        if (dayField == DateTimeField.DayOfYear)
            return "122"; //$NON-NLS-1$
        return EMPTY_STRING;
    }

    /**
     * True when at least two of the three parts are checked.
     */
    private boolean hasMultipleSelected() {
        return hasYear ? hasMonth || hasDay : hasMonth && hasDay;
    }

    /**
     * While separate categories stays meaningful, meaning two or more parts are checked, it resets
     * to the first option of the list for the new combination. Otherwise it rebuilds a combined
     * label in year, month, day order, which discards any custom order. For example, unchecking
     * day from day-month-year leaves year-month.
     */
    private void updateFormat() {
        if (format != null && format.isSeparateCategories() && hasMultipleSelected()) {
            format = getFormatOptions().get(0);
        } else {
            StringBuilder b = new StringBuilder();
            if (hasYear) {
                b.append(YEAR);
            }
            if (hasMonth) {
                if (b.length() > 0)
                    b.append("-");
                b.append(MONTH);
            }
            if (hasDay) {
                if (b.length() > 0)
                    b.append("-");
                b.append(DAY);
            }
            format = new Format(b.toString());
        }
    }

    /**
     * Repaints so that the format combo redraws its labels with the new separator. The preview
     * itself is only rebuilt by update.
     */
    protected void setSeparator(Separator sep) {
        this.separator = sep;
        repaint();
    }

    protected boolean hasYear() {
        return hasYear;
    }

    protected void showYear(boolean showYear) {
        hasYear = showYear;
        updateFormat();
    }

    protected DateTimeField getYearField() {
        return yearField;
    }

    /**
     * Changing a representation leaves the format alone, because labels name parts rather than
     * specific fields.
     */
    protected void setYearField(DateTimeField year) {
        this.yearField = year;
    }

    protected boolean hasMonth() {
        return hasMonth;
    }

    protected void showMonth(boolean showMonth) {
        hasMonth = showMonth;
        updateFormat();
    }

    protected DateTimeField getMonthField() {
        return monthField;
    }

    protected void setMonthField(DateTimeField month) {
        this.monthField = month;
    }

    protected boolean hasDay() {
        return hasDay;
    }

    protected void showDay(boolean showDay) {
        hasDay = showDay;
        updateFormat();
    }

    protected DateTimeField getDayField() {
        return dayField;
    }

    protected void setDayField(DateTimeField day) {
        this.dayField = day;
    }
}
