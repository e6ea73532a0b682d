/*
 * Turns raw query rows into grouped, sorted QuantizedValues, builds the dotted string keys that
 * link descriptor values to items, and converts quantizers and summarizers between column-store
 * and SQL fields. createResults reads each row by column position: the grouping values, then the
 * primary value, then the descriptor values, then an optional primary-key label. It nests one map
 * per grouping and ends in a sorted list. It then re-sorts every level with sortMonthAndDayNames.
 * The mapping methods return null or an empty Optional when no conversion exists, and
 * canMapSummarizedField and the rendezvous checks build on them.
 */
package com.sytalin.aggregation.core.iapi;

import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.AggregatorOperationFailedException;
import com.sytalin.aggregation.core.api.AggregatorRuntimeException;
import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IHasFieldArgumentSummarizer;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.IQueryResults;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.PrimaryKey;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.QuantizedValues;
import com.sytalin.aggregation.core.api.ResultField;
import com.sytalin.aggregation.core.api.Sorter;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.columnstore.XColumnSummarizer;
import com.sytalin.aggregation.core.api.columnstore.XColumnWeightedAverageSummarizer;
import com.sytalin.aggregation.core.api.columnstore.XStandardFunctionSummarizer;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataItem;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.core.api.quantizer.AbstractDateFieldQuantizer;
import com.sytalin.aggregation.core.api.sql.XSQLQuantizer;
import com.sytalin.aggregation.core.api.sql.XSQLSummarizer;
import com.sytalin.aggregation.core.api.sql.XSQLWeightedAverageSummarizer;
import com.sytalin.aggregation.core.internal.PrimaryKeyLabelQuantizer;
import com.sytalin.aggregation.core.internal.columnstore.ColumnStoreField;
import com.sytalin.aggregation.core.internal.columnstore.quantizer.AllValues;
import com.sytalin.aggregation.core.internal.columnstore.quantizer.BinQuantizer;
import com.sytalin.aggregation.core.internal.columnstore.quantizer.ColumnQuantizer;
import com.sytalin.aggregation.core.internal.columnstore.quantizer.DateFieldQuantizer;
import com.sytalin.aggregation.core.internal.columnstore.quantizer.DateTimeFieldQuantizer;
import com.sytalin.aggregation.core.internal.matrix.AllRowsCategory;
import com.sytalin.aggregation.core.internal.matrix.Properties;
import com.sytalin.aggregation.core.internal.matrix.QuantizedCategory;
import com.sytalin.aggregation.core.internal.sql.SQLBinQuantizer;
import com.sytalin.aggregation.core.internal.sql.SQLDateTimeQuantizer;
import com.sytalin.aggregation.core.internal.sql.SQLField;
import com.sytalin.aggregation.core.internal.sql.SQLFunctionSummarizerFactory;
import com.sytalin.aggregation.core.internal.sql.SQLIdentityQuantizer;
import com.sytalin.aggregation.core.internal.sql.SQLMultiplePrimaryKeyField;
import com.sytalin.core.api.grid.QFullProjection;
import com.sytalin.engine.api.QGroup;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QNode;
import com.subx.general.core.api.numberformat.IHasNumberFormat;
import com.subx.general.core.api.numberformat.LocaleResolver;
import com.subx.general.core.api.numberformat.XStandardNumberFormat;
import com.subx.general.core.iapi.numberformat.NumberFormatManager;
import com.subx.general.core.iapi.util.ObjectUtilities;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.Sort;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class AggregationUtils
{
  /**
   * Creates a QuantizedValues object from the given iterable collections.
   * 
   * @param primaryField the primary field
   * @param quantizedFields the quantized fields
   * @param descriptorFields descriptor fields
   * @param values the values
   * @param caseSensitive the case sensitivity to use for output
   * @return a {@link QuantizedValues} object of the given information
   */
  public static QuantizedValues createResults(
      QuantizedField primaryField,
      List <QuantizedField> quantizedFields,
      List <SummarizedField> descriptorFields,
      Iterable<List<Object>> values,
      boolean caseSensitive)
  {
    // Null lists count as empty, so a null grouping list takes the flat path below.
    if (quantizedFields == null) quantizedFields = Collections.emptyList();
    if (descriptorFields == null) descriptorFields = Collections.emptyList();
    int numDescriptors = descriptorFields.size();

    // get master item descriptor field values map
    List<Map<String, Object>> descriptorInformation = new ArrayList<>();
    // One map per descriptor field, in the same order as descriptorFields; each map is keyed by
    // the item key and holds that descriptor's value.
    for (int i = 0; i < numDescriptors; i++)
      descriptorInformation.add(new HashMap<>());

    // With no groupings each row is laid out as primary value, then descriptors, then the optional
    // key label, and the result is one flat list.
    if (quantizedFields.isEmpty())
    {
      List <Object> itemValues = new ArrayList<> ();

      for (List <Object> line : values)
      {
        Object value = normalizeValue(line.get(0));
        // The supplier is only called for a PrimaryKeyLabelQuantizer, so the label column after
        // the descriptors must exist only in that case.
        itemValues.add(getValue (value, primaryField, () -> line.get(numDescriptors + 1)));
        for (int l = 0; l < descriptorFields.size(); l++)
        {
          // Null descriptor values are skipped, so they never overwrite a value already stored for
          // the same key; a later non-null value replaces an earlier one.
          if (line.get(l + 1) != null)
            descriptorInformation.get(l).put(
              getString(value, caseSensitive), line.get(l + 1));
        }
      }

      // The flat list is sorted once, by the primary quantizer's sort.
      return QuantizedValues.create(Sorter.sort(itemValues, primaryField.getQuantizer().getSort()), descriptorInformation, caseSensitive);
    }

    int numGroupings = quantizedFields.size();
    // The root map holds the first grouping's values; its ordering comes from that grouping's
    // sort, as chosen in createMap.
    Map<Object, Object> result = createMap(quantizedFields.get(0), caseSensitive);
    for (List<Object> line : values) {
      // With n groupings the primary value sits in column n, directly after the grouping columns;
      // the key label comes after the descriptors at n + descriptors + 1.
      Object value = getValue (normalizeValue(line.get(quantizedFields.size())), primaryField,
          () -> line.get(numGroupings + numDescriptors + 1));
      Map<Object, Object> parent = result;
      // Walks down, or creates, one map level per grouping; the last grouping's value maps to a
      // list of primary values instead of another map.
      for (int i = 0; i < numGroupings; i++) {
        Object grValue = normalizeValue(line.get(i));
        if (i == numGroupings - 1)
        {
          if (!parent.containsKey(grValue))
            parent.put(grValue, new ArrayList<>());
          List<Object> list = ObjectUtilities.cast(parent.get(grValue));
          
          Sort sort = primaryField.getQuantizer().getSort();
          // Inserting in order keeps each leaf list sorted as rows arrive, so it is never sorted
          // in bulk.
          Sorter.addInOrder(list, value, sort, caseSensitive);
        }
        else
        {
          if (!parent.containsKey(grValue))
            parent.put(grValue, createMap(quantizedFields.get(i + 1), caseSensitive));
          parent = ObjectUtilities.cast(parent.get(grValue));
        }
      }
      // The key joins columns 0..n; for groupings "a", "b" and primary 5, case-insensitive, it is
      // "A.B.5".
      String key = getKey(line, quantizedFields.size(), caseSensitive);
      for (int i = 0; i < descriptorFields.size(); i++)
      {
        // Descriptor columns start right after the primary value, at n + 1.
        if (line.get(i + quantizedFields.size() + 1) != null)
          descriptorInformation.get(i).put(key, line.get(i + quantizedFields.size() + 1));
      }
    }

    // One sort per grouping, then the primary sort last, so index level governs a map's keys and
    // index level + 1 governs the lists inside it.
    List<Sort> sorts =
        Stream.concat(quantizedFields.stream(), Stream.of(primaryField)).map(QuantizedField::getQuantizer)
            .map(IQuantizer::getSort).collect(Collectors.toList());
    result = sortMonthAndDayNames(result, sorts, 0);
    return QuantizedValues.create(result, descriptorInformation, caseSensitive);
  }
  
  /**
   * Nulls become the "__NULL__" marker so they can still be map keys and later be turned into key
   * strings with toString.
   */
  protected static Object normalizeValue(Object value)
  {
    return value == null ? "__NULL__" : value;
  }

  /**
   * Sort.None keeps values in the order they were first seen; any other sort uses a TreeMap
   * ordered by Sorter.ObjectComparator with the given case sensitivity.
   */
  protected static Map<Object, Object> createMap(QuantizedField field, boolean caseSensitive) {
    Sort sort = field.getQuantizer().getSort();
    if (sort == Sort.None)
      return new LinkedHashMap<> ();
    return new TreeMap<> (
        new Sorter.ObjectComparator (sort, caseSensitive));
  }

  /**
   * Recursively re-sorts a nested result. Child maps are replaced by their re-sorted versions, and
   * leaf lists are sorted in place when Sorter offers a date-symbol comparator for them under the
   * next level's sort. Any other value type throws.
   */
  protected static Map<Object, Object> sortMonthAndDayNames(Map<Object, Object> map, List<Sort> sorts, int level) {
    for (Map.Entry<Object, Object> entry : map.entrySet())
    {
      if (entry.getValue() instanceof Map)
        map.put(entry.getKey(), sortMonthAndDayNames(ObjectUtilities.cast(entry.getValue()),
          sorts, level + 1));
      else if (entry.getValue() instanceof List)
      {
        List<Object> list = ObjectUtilities.cast(entry.getValue());
        Sorter.getDateSymbolComparator(list::stream, sorts.get(level + 1))
            .ifPresent(s -> Collections.sort(list, s));
      }
      else
        throw new RuntimeException("Unexpected value in Aggregation Result");
    }
    // This level's keys are re-sorted only when its sort is not None and Sorter offers a
    // comparator for them. The entries are then copied into a new TreeMap; otherwise the same map
    // is returned.
    Sort sort = sorts.get(level);
    if (sort == Sort.None)
      return map;
    return Sorter.getDateSymbolComparator(map.keySet()::stream, sort)
        .map(comparator -> {
          Map<Object, Object> result = new TreeMap<>(comparator); 
          result.putAll(map);
          return result;
        }).orElse(map);
  }
  
  /**
   * Gets the value for this item. Note that if the primaryField's
   * quantizer is a PrimaryKeyLabelQuantizer, we use the
   * key label from the {@code pkLabelGetter}
   * to create a primary key object
   * 
   * @param value the primary value
   * @param primaryField any primary field
   * @param pkLabelGetter a getter to fetch the primary key label
   * @return the appropriate value
   */
  protected static Object getValue (Object value, QuantizedField primaryField,
      Supplier <Object> pkLabelGetter)
  {
    // A PrimaryKeyLabelQuantizer wraps the value and its fetched label in a PrimaryKey; any other
    // quantizer uses the value as it is.
    if (primaryField.getQuantizer() instanceof PrimaryKeyLabelQuantizer)
      return new PrimaryKey(value, pkLabelGetter.get());
    else
      return value;
  }
  
  /**
   * Returns a new SimpleDateFormat on each call, because the class is mutable and not thread-safe.
   */
  public static DateFormat getDateFormat()
  {
    return new SimpleDateFormat ("yyyy-MM-dd");
  }

  public static DateFormat getDateTimeFormat()
  {
    return new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS");
  }

  /**
   * Keeps up to 14 fraction digits and drops trailing zeros, so 1.50 formats as "1.5" and 2.0 as
   * "2".
   */
  public static DecimalFormat getDoubleFormat()
  {
    return new DecimalFormat ("0.##############");
  }

  /**
   * Gets the overall key for the given item. Includes the quantized
   * group values of the item's parent groups
   * 
   * @param sItem the stored item
   * @param primaryValue the master item descriptor value
   * @param quantized the category
   * @return the key
   */
  public static String getKey (QItem sItem, Object primaryValue, QQuantizedCategory quantized)
  {
    // Each ancestor group's value is inserted at the front, so the outermost group comes first. An
    // item under group "Y", inside group "X", with primary value 7 gives "X.Y.7". Groups without a
    // quantized value add nothing.
    StringBuilder b = new StringBuilder ();
    if (quantized.getGroupings () != null)
    {
      QNode node = sItem.getParent ();
      while (node instanceof QGroup)
      {
        QGroup parent = (QGroup) node;
        Object val = parent.get (Properties.QUANTIZED_GROUP_VALUE_PROPERTY);
        if (val != null)
          b.insert (0, getString (val, quantized.isCaseSensitive ()) + ".");
        node = parent.getParent ();
      }
    }
    
    // apply item descriptor value as normal
    if (primaryValue == null)
      primaryValue = "__NULL__";
    b.append (getString (primaryValue, quantized.isCaseSensitive ()));
    return b.toString ();
  }
  
  /**
   * Uses the same layout and null marker as createResults, so keys built here match the keys
   * stored in the descriptor maps.
   */
  public static String getKey(List<Object> line, int groupingSize, boolean caseSensitive)
  {
    return IntStream.rangeClosed(0, groupingSize).mapToObj(line::get)
        .map(o -> o == null ? "__NULL__" : o)
        .map(o -> getString(o, caseSensitive)).collect(Collectors.joining("."));
  }
  
  public static String getKey (IQueryResults <ResultField> data, QQuantizedCategory category, QAggregationMatrix matrix)
  {
    List <QuantizedField> groups = category.getGroupings ();
    
    StringBuilder b = new StringBuilder ();
    // Group values are read from the result row in reverse list order, each followed by a dot.
    if (groups != null)
      for (int ct = groups.size () - 1; ct >= 0; ct--)
      {
        Object val = data.getValue (groups.get (ct));
        if (val == null)
          val = "__NULL__";
        b.append (getString (val, category.isCaseSensitive ())).append ('.');
      }
    
    // When the category has no quantized field for this matrix, the key is just the null marker,
    // and any group prefix is dropped.
    QuantizedField qf = ((QuantizedCategory) category).getQuantizedField (matrix);
    if (qf == null)
      return "__NULL__";
    Object value = data.getValue (qf);
    
    // For an all-rows category the value is a row index shifted by the stored start; value 3 with
    // start 100 gives 103.
    if (category instanceof AllRowsCategory)
    {
      Integer start = category.getCategory ().get (AllRowsCategory.LAST_ROW_PROPERTY);
      if (start != null)
        value = ((Integer) value).intValue () + start.intValue ();
    }
    if (value == null)
      value = "__NULL__";
    b.append (getString (value, category.isCaseSensitive ()));

    return b.toString ();
  }

  /**
   * Only String values are upper-cased when case-insensitive, so "abc" and "ABC" get the same key
   * while numbers keep their text.
   */
  protected static String getString (Object value, boolean caseSensitive)
  {
    // Escaping turns "a.b" into "a\.b", so a dot inside a value cannot be mistaken for a separator
    // between key parts.
    String string = (value instanceof String && !caseSensitive) ? value.toString().toUpperCase() : value.toString();
    // escape dots, which separate the parts of a key
    return string.replace(".", "\\.");
  }
  
  /**
   * Sets a number format on the item's range, chosen by the summarizer's result type. Other result
   * types, or a range without the mutable number-format interface, are left unchanged.
   */
  public static void formatDataItem (QFullProjection target, QDataItem dataItem)
  {
    IHasNumberFormat.Mutable selection = target.createNodeRange (dataItem.getItem ()).
        getInterface(IHasNumberFormat.Mutable.class);
    if (selection != null)
    {
      ISummarizer summarizer = dataItem.getField ().getSummarizer ();
      DataType type = summarizer.getResultType (dataItem.getField ().getField ());
      XStandardNumberFormat format = null;

      switch (type)
      {
        case Integer:
          format = XStandardNumberFormat.cFactory.getNumberFormat("#,##0", LocaleResolver.unassessedSystemDefault());
          break;
        case Double:
          format = NumberFormatManager.getInstance().getAccountingStyle(LocaleResolver.unassessedSystemDefault());
          break;
        case Date:
          format = NumberFormatManager.getInstance().getDefaultDateFormat(LocaleResolver.unassessedSystemDefault());
          break;
        case DateTime:
          format = NumberFormatManager.getInstance().getDefaultDateTimeFormat(LocaleResolver.unassessedSystemDefault());
      }
      if (format != null)
        selection.setNumberFormat(format);
    }
  }
  
  /**
   * Converts a quantizer to the equivalent one for the target field's kind, column-store or SQL,
   * and carries over sort, number format, bin offset and width, or date parts. Quantizers already
   * of the target family are resolved in the field's source. It returns null when there is no
   * match.
   */
  public static IQuantizer mapQuantizer (IAggregationField field, IQuantizer quantizer)
  {
    if (field instanceof ColumnStoreField)
    {
      if (quantizer instanceof ColumnQuantizer)
        return quantizer.resolveIn(field.getSource ());
      else if (quantizer instanceof SQLIdentityQuantizer)
      {
        SQLIdentityQuantizer actual = (SQLIdentityQuantizer) quantizer;
        return new AllValues (actual.getSort (), actual.getNumberFormat ());
      }
      else if (quantizer instanceof SQLBinQuantizer)
      {
        SQLBinQuantizer actual = (SQLBinQuantizer) quantizer;
        return new BinQuantizer (actual.getOffset(), actual.getWidth (), actual.getNumberFormat (), actual.getSort ());
      }
      else if (quantizer instanceof SQLDateTimeQuantizer)
      {
        SQLDateTimeQuantizer actual = (SQLDateTimeQuantizer) quantizer;
        // The date fields are checked one by one: if any is a time part, a DateTimeFieldQuantizer
        // is used, otherwise a DateFieldQuantizer. The fields are copied into a new list.
        if (actual.getFields ().stream().anyMatch (DateTimeField::isTimeField))
          return new DateTimeFieldQuantizer (actual.getFormat (), new ArrayList<> (actual.getFields ()), actual.getSort ());
        else
          return new DateFieldQuantizer (actual.getFormat (), new ArrayList<> (actual.getFields ()), actual.getSort ());
      }
    }
    else if (field instanceof SQLField)
    {
      if (quantizer instanceof XSQLQuantizer)
      {
        try
        {
          // A runtime failure while resolving in the SQL source is rethrown as an operation-failed
          // exception with a localized message.
          return quantizer.resolveIn (field.getSource ());
        }
        catch (AggregatorRuntimeException e)
        {
          throw new AggregatorOperationFailedException (Messages.getString("AggregationUtils.UnmappedPrimaryKeyLabelError")); //$NON-NLS-1$
        }
      }
      else if (quantizer instanceof AllValues)
      {
        AllValues actual = (AllValues) quantizer;
        return new SQLIdentityQuantizer (actual.getSort (), actual.getNumberFormat ());
      }
      else if (quantizer instanceof BinQuantizer)
      {
        BinQuantizer actual = (BinQuantizer) quantizer;
        return new SQLBinQuantizer (actual.getOffset(), actual.getWidth (), actual.getNumberFormat (), actual.getSort ());
      }
      else if (quantizer instanceof AbstractDateFieldQuantizer)
      {
        AbstractDateFieldQuantizer actual = (AbstractDateFieldQuantizer) quantizer;
        // The date-only flag comes from the concrete type: only a DateFieldQuantizer counts as
        // date-only.
        boolean dateOnly = actual instanceof DateFieldQuantizer;
        return new SQLDateTimeQuantizer (actual.getFormat (), new ArrayList <> (actual.getFields ()), dateOnly, actual.getSort ());
      }
    }
    return null;
  }
  
  /**
   * Returns the same QuantizedField when it already uses this field, and empty when the data types
   * differ. A PrimaryKeyLabelQuantizer with no direct mapping falls back to an ascending identity
   * quantizer; that fallback does not carry over the auto-summarize flag.
   */
  public static Optional<QuantizedField> mapQuantizedField (QuantizedField quantizedField, IAggregationField field)
  {
    if (field == quantizedField.getField ())
      return Optional.of(quantizedField);
    if (quantizedField.getField ().getType () != field.getType ())
      return Optional.empty ();
    IQuantizer mapQuantizer = mapQuantizer(field, quantizedField.getQuantizer ());
    QuantizedField mapped = null;
    if (mapQuantizer == null && quantizedField.getQuantizer () instanceof PrimaryKeyLabelQuantizer)
      mapped = new QuantizedField (field, new SQLIdentityQuantizer (Sort.Ascending, null));
    if (mapQuantizer != null)
      mapped = new QuantizedField (field, mapQuantizer, quantizedField.isAutoSummarize ());
    return Optional.ofNullable (mapped);
  }
  
  /**
   * Only a category with no groupings, no descriptor fields and no multiple-primary-key SQL field
   * passes.
   */
  public static boolean supportsRendezvousOfFields (QQuantizedCategory qCat)
  {
    return qCat.getGroupings ().isEmpty () && qCat.getItemDescriptorFields ().isEmpty ()
        && !(qCat.getQuantizedField ().getField () instanceof SQLMultiplePrimaryKeyField);
  }
  
  /**
   * Fields match when their data types are equal; Date and DateTime fields must also be of the
   * same class.
   */
  public static boolean canRendezvousFields (IAggregationField target, IAggregationField fld)
  {
    DataType targetType = target.getType ();
    if (targetType == fld.getType ())
    {
      if ((targetType == DataType.Date || target.getType () == DataType.DateTime) 
      && target.getClass () != fld.getClass ())
        return false;
      return true;
    }
    return false;
  }
  
  /**
   * For SQL fields, SQL summarizers are kept, a column weighted average becomes an SQL weighted
   * average, and a standard function is swapped for an SQL factory with the same aggregation
   * function. For other fields only column summarizers are kept. In every other case the result is
   * null.
   */
  public static ISummarizer mapSummarizer (ISummarizer summarizer, IAggregationField field)
  {
    if (field instanceof SQLField)
    {
      if (summarizer instanceof XSQLSummarizer)
      {
        if (summarizer instanceof IHasFieldArgumentSummarizer)
        {
          IHasFieldArgumentSummarizer argSummarizer = (IHasFieldArgumentSummarizer) summarizer;
          // The copy's argument field is resolved in the target field's source, so the summarizer
          // points at a field of the same source.
          summarizer = argSummarizer.createCopy(field.getSource().resolveField(argSummarizer.getArgumentField()));
        }
        return summarizer;
      }
      else if (summarizer instanceof XColumnWeightedAverageSummarizer)
      {
        XSQLWeightedAverageSummarizer waSummarizer = XSQLWeightedAverageSummarizer.cFactory.create();
        return waSummarizer.createCopy(field.getSource().resolveField(((XColumnWeightedAverageSummarizer) summarizer).getArgumentField ()));
      }
      else if (summarizer instanceof XStandardFunctionSummarizer)
      {
        AggregationFunction function = ((XStandardFunctionSummarizer) summarizer).getFunction ();
        // Searches the field's available summarizers for an SQL function factory with the same
        // aggregation function; with none, the method falls through and returns null.
        Optional<SQLFunctionSummarizerFactory> factory = field.getAvailableSummarizers ().stream()
          .filter(f -> f instanceof SQLFunctionSummarizerFactory).map(SQLFunctionSummarizerFactory.class::cast)
            .filter(sf -> sf.getAggregationFunction () == function).findAny();
        if (factory.isPresent ())
          return factory.get ().create ();
      }
    }
    else if (summarizer instanceof XColumnSummarizer)
    {
      if (summarizer instanceof IHasFieldArgumentSummarizer)
      {
        IHasFieldArgumentSummarizer argSummarizer = (IHasFieldArgumentSummarizer) summarizer;
        summarizer = argSummarizer.createCopy (field.getSource().resolveField(argSummarizer.getArgumentField()));
      }
      return summarizer;
    }

    return null;
  }
  /**
   * A summarized field can be mapped only if its field resolves in the data source and its
   * summarizer maps to that resolved field.
   */
  public static boolean canMapSummarizedField (SummarizedField sField, IAggregatedDataSource dataSource)
  {
    IAggregationField mappedField = dataSource.resolveField (sField.getField ());
    if (mappedField != null)
    {
      ISummarizer mappedSummarizer = mapSummarizer (sField.getSummarizer (), mappedField);
      return mappedSummarizer != null;
    }
    return false;
  }

  /**
   * Maps each variant of a date part to one category name, so MonthShortName and Month2d both give
   * "Month"; other values use their own name.
   */
  public static String getCategoryNameForDateField (DateTimeField fld)
  {
    switch (fld)
    {
      case Month:
      case Month2d:
      case MonthName:
      case MonthShortName:
        return DateTimeField.Month.toString ();
      case Year:
      case ShortYear:
        return DateTimeField.Year.toString ();
      case Day:
      case Day2d:
        return DateTimeField.Day.toString ();
      case DayOfWeek:
      case DayOfWeekName:
      case DayOfWeekShortName:
        return DateTimeField.DayOfWeek.toString ();
      case Hour:
      case Hour2d:
        return DateTimeField.Hour.toString ();
    }
        
    return fld.toString ();
  }
}
