package com.sytalin.aggregation.render.internal.renderers;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.datalink.core.api.QPrimaryKeyCategory;

import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 *
 * Utility class used to generate tooltips.
 *
 */
public class DataTooltipUtilities {

	/**
	 * Labels are read once, when the class loads; a key missing from the bundle shows as the key
	 * between exclamation marks.
	 */
	public static final String FIELD_LABEL = Messages.getString("DataTooltipUtilities_FieldLabel");
	public static final String SOURCE_LABEL = Messages.getString("DataTooltipUtilities_DataSourceLabel");
	public static final String SOURCES_LABEL = Messages.getString("DataTooltipUtilities_SourcesLabel");
	public static final String TABLE_LABEL = Messages.getString("DataTooltipUtilities_TableLabel");
	public static final String VALUE_LABEL = Messages.getString("DataTooltipUtilities_ValueLabel");
	public static final String SUMMARIZATION_LABEL = Messages.getString("DataTooltipUtilities_SummarizationLabel");
	public static final String PRIMARY_KEY_LABEL = Messages.getString("DataTooltipUtilities_PrimaryKeyTooltip");
	/**
	 * An HTML line break and four non-breaking spaces, so each list entry sits on its own indented
	 * line.
	 */
	private static final String LINEBREAK_AND_INDENT = "<br>&nbsp;&nbsp;&nbsp;&nbsp;";

	/**
	 * 
	 * Appends a label to the tool tip
	 * 
	 * @param text The existing text.
	 * @param label the label to append
	 * @param first if it is the first label in the sequence.
	 */
	public static void appendLabel(StringBuilder text, String label, boolean first) {
		// Only the first label opens the DIV and font; later labels just break the line. Callers
		// must pass true exactly once per tooltip and append "</DIV>" after the last entry.
		text.append((first) ? "<DIV><font face=\"San Serif\" size=\"-1\">" : "<BR>");
		text.append("<b>");
		text.append(label);
		text.append("</b>");
	}

	/**
	 * Appends a a label and value to the tool tip.
	 * 
	 * @param text The existing text.
	 * 
	 * @param label th elabel to append
	 * @param value the value to append with the label
	 * @param first if it is first on the tool tip
	 */
	public static void append(StringBuilder text, String label, String value, boolean first) {
		appendLabel(text, label, first);
		text.append(value);
	}
	
	public static void appendValue(StringBuilder text, QuantizedField field, Object value, boolean first) {
		append(text, VALUE_LABEL, field.getValueLabel(value), first);
	}

	public static void appendSource(StringBuilder text, IAggregatedDataSource source, boolean first) {
		append(text, SOURCE_LABEL, getDataSourceName(source), first);
	}

	public static void appendSources(StringBuilder text, List<IAggregatedDataSource> sources, boolean first) {
		// The prefix puts every source, the first included, on its own indented line. For sources
		// A and B this gives break+A, break+B. An empty list leaves only one blank indented line
		// under the label.
		String sourcesText = sources.stream().map(DataTooltipUtilities::getDataSourceName)
				.collect(Collectors.joining(LINEBREAK_AND_INDENT, LINEBREAK_AND_INDENT, ""));
		append(text, SOURCES_LABEL, sourcesText, first);
	}

	public static void appendPrimaryKey(StringBuilder text, String fieldLabel, boolean first) {
		append(text, PRIMARY_KEY_LABEL, fieldLabel, false);
	}

	/**
	 * A single field shows source, table and field. With several fields it shows the home matrix's
	 * source, then either the key field of an imported primary key or one line per field with its
	 * own source.
	 */
	public static void appendSourceAndFields(StringBuilder text, QQuantizedCategory qCat, QAggregationMatrix homeMatrix, boolean first) {
		List<QuantizedField> qFields = qCat.getAllQuantizedFields();
		if (qFields.size() == 1) {
			appendSourceAndField(text, qFields.get(0).getField(), qFields.get(0).getLabel(), first);
		} else {
			// Everything after the source passes false because the source line has already opened
			// the tooltip.
			appendSource(text, homeMatrix.getSource(), first);
			QPrimaryKeyCategory pkCat = qCat.getCategory().getInterface(QPrimaryKeyCategory.class);
			if (pkCat != null && pkCat.isImported() && pkCat.isPrimaryKeyIn(homeMatrix.getMatrix())) {
				appendPrimaryKey(text, qCat.getQuantizedField(homeMatrix).getLabel(), false);
			} else {
				Stream<String> fields = qFields.stream()
						.map(f -> MessageFormat.format(Messages.getString("ImportCategoryRenderer.FieldPattern"), f.getLabel(), f.getField().getSource().getLabel()))
						;
				append(text, Messages.getString("DataTooltipUtilities_UsingFieldsLabel"), fields, false);
			}
		}
	}

	public static void appendSourceAndField(StringBuilder text, IAggregationField field, String fieldLabel, boolean first){
		appendSource(text, field.getSource(), first);
		// The table line appears only when the field has a table.
		if (field.getTable() != null) {
			append(text, TABLE_LABEL, field.getTable().getName(), false);
		}
		append(text, FIELD_LABEL, fieldLabel, false);
	}

	/*
	 * Appends the lines created as a list with each element on an individual line.
	 */
	public static void append(StringBuilder text, String label, Stream<String> values, boolean first) {
		appendLabel(text, label, first);
		text.append(LINEBREAK_AND_INDENT);
		text.append(values.collect(Collectors.joining(LINEBREAK_AND_INDENT)));
	}

	public static String getDataSourceName(IAggregatedDataSource source) {
		// A null source is shown with the localized unknown-source text rather than failing.
		return source == null ? Messages.getString("DataTooltipUtilities_UnknownSource") : source.getLabel();
	}

}
