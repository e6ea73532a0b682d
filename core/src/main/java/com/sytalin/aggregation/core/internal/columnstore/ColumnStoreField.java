/*
 * Represents one column of a column-store aggregated data source as an aggregation field. It
 * reports the column's data type, the quantizers and summarizers that fit that type, and the
 * column's unique and enumerable values, and it reads and writes itself as XML. The column
 * definition is looked up by name in the source table on first use and cached, along with the
 * enumerable values. A listener on the source clears both caches when data refreshes or the source
 * changes. Cloning maps the source through the clone context and attaches a fresh listener, and
 * equality compares name, label, type, primary-key flag and source.
 */
package com.sytalin.aggregation.core.internal.columnstore;

import com.sytalin.aggregation.core.api.AggregatorOperationFailedException;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.QuantizedValues;
import com.sytalin.aggregation.core.api.XDataNavPreferences;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.internal.columnstore.quantizer.AllValues;
import com.sytalin.aggregation.core.internal.columnstore.quantizer.BinQuantizer;
import com.sytalin.aggregation.core.internal.columnstore.quantizer.ColumnQuantizer;
import com.sytalin.aggregation.core.internal.columnstore.quantizer.DateFieldQuantizer;
import com.sytalin.aggregation.core.internal.columnstore.quantizer.DateTimeFieldQuantizer;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnAverage;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnAverageDependent;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnAverageIndependent;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnCorrelation;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnCount;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnCovariance;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnCovariancePopulation;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnFirst;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnIntercept;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnLast;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnMax;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnMin;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnPairCount;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnSlope;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnStandardDeviation;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnStandardDeviationPopulation;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnSum;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnSumProducts;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnSumSquaresDependent;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnSumSquaresIndependent;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnVariance;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnVariancePopulation;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnWeightedAverage;
import com.sytalin.engine.iapi.NameQuoter;
import com.subx.columnstore.api.ColumnType;
import com.subx.columnstore.api.XColumnDefinition;
import com.subx.columnstore.api.column.XColumn;
import com.subx.general.core.api.SubxPublicCloneable;
import com.subx.general.core.api.change.NotifyChange;
import com.subx.general.core.api.notification.WeakReferenceListener;
import com.subx.general.core.api.xml.AbstractXMLable;
import com.subx.general.core.api.xml.XMLContext;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.XCloneContext;
import com.subx.general.core.iapi.xml.XMLBooleanTag;
import com.subx.general.core.iapi.xml.XMLEnumTag;
import com.subx.general.core.iapi.xml.XMLObjectTag;
import com.subx.general.core.iapi.xml.XMLStringTag;
import com.subx.general.data.core.api.DataType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A field read from XML starts with only name, label, type, flag and source set, and column stays
 * null until getColumn looks it up.
 */
public class ColumnStoreField extends AbstractXMLable implements IAggregationField, SubxPublicCloneable
{
    protected ColumnStoreAggregatedDataSource source;
    protected String                     columnName;
    protected String                     columnLabel;
    protected DataType                   dataType;
    /**
     * Transient, and nulled by clone and by clearCache, so it is fetched again by name through
     * getColumn.
     */
    protected transient XColumnDefinition column;
    protected boolean                    isPrimaryKey;
    /**
     * Kept as a field so the listener object stays referenced by this field for its whole life,
     * while the source receives it wrapped in WeakReferenceListener.
     */
    private IAggregatedDataSource.Listener listener;

    /**
     * Both refresh and source-change events go to clearCache, so the next getColumn or
     * getEnumerableValues call rebuilds from the current table.
     */
    protected IAggregatedDataSource.Listener createListener()
    {
        return new IAggregatedDataSource.ListenerAdapter()
        {
            @Override
            public void dataDidRefresh(IAggregatedDataSource source)
            {
                clearCache();
            }

            @Override
            public void dataSourceDidChange(IAggregatedDataSource source)
            {
                clearCache();
            }
        };
    }

    /**
     * Used when loading from XML: source and column data arrive later through setXMLTagValue,
     * which also registers the listener.
     */
    public ColumnStoreField()
    {
        listener = createListener();
    }

    public ColumnStoreField(ColumnStoreAggregatedDataSource source, XColumnDefinition column)
    {
        listener = createListener();
        this.source = source;
        // Registering the listener needs a source; with a null source this field never hears of
        // refreshes or changes.
        if (source != null)
            source.addListener(WeakReferenceListener.create(listener));
        this.column = column;
        // With a column, type, name, label and key flag are copied now; without one they stay null
        // or false until XML tags or getColumn fill them.
        if (column != null){
            dataType = getType(column);
            columnName = column.getName();
            columnLabel = column.getLabel();
            isPrimaryKey = column.isPrimaryKey();
        }
    }

    @Override
    public ValidationStatus isValid()
    {
        // Without loaded table data membership can't be checked, so UNKOWN is returned instead of
        // INVALID. Membership uses equals, so a field whose label differs from the table's copy
        // counts as invalid.
        if(source.hasTableData()){
            return getTable().getAvailableFields().contains(this) ? ValidationStatus.VALID : ValidationStatus.INVALID;
        } else {
            return ValidationStatus.UNKOWN;
        }
    }

    @Override
    public List<IQuantizer.Factory<?>> getAvailableQuantizers()
    {
        // A type that is still unknown, with no column and no XML type, gives an empty list.
        if (dataType == null) {
            return Collections.emptyList();
        }
        ArrayList<IQuantizer.Factory<?>> quantizers = new ArrayList<>();
        // Switches on the field itself rather than getType(), so no column lookup happens here.
        switch (dataType) {
        case Double:
            quantizers.add(AllValues.cSortedFactory);
            quantizers.add(BinQuantizer.cFactory);
            break;
        case Integer:
            quantizers.add(AllValues.cSortedFactory);
            quantizers.add(BinQuantizer.cFactory);
            break;
        case String:
            quantizers.add(AllValues.cFactory);
            break;
        case Date:
            quantizers.add(DateFieldQuantizer.cFactory);
            quantizers.add(AllValues.cSortedFactory);
            break;
        case DateTime:
            quantizers.add(DateTimeFieldQuantizer.cFactory);
            quantizers.add(AllValues.cSortedFactory);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + dataType);
        }
        // The primary-key label quantizer is appended after the type-specific entries, so it is
        // never the default.
        if (isPrimaryKey()) {
            quantizers.add(PrimaryKeyColumnLabelQuantizer.FACTORY);
        }
        return quantizers;
    }

    @Override
    public List<ISummarizer.Factory<?>> getAvailableSummarizers()
    {
        if (dataType == null) {
            return Collections.emptyList();
        }
        // List order matters because getDefaultSummarizer takes the first entry: Integer and
        // Double fields default to ColumnSum, while String, Date and DateTime fields default to
        // ColumnFirst.
        switch (dataType) {
        case Double:
            return Arrays.asList(ColumnSum.cFactory, ColumnAverage.cFactory,
                ColumnCount.cFactory, ColumnMin.cFactory,
                ColumnMax.cFactory, ColumnFirst.cFactory, ColumnLast.cFactory, ColumnVariance.cFactory,
                ColumnVariancePopulation.cFactory, ColumnStandardDeviation.cFactory,
                ColumnStandardDeviationPopulation.cFactory, ColumnWeightedAverage.cFactory,
                ColumnCovariance.cFactory, ColumnCovariancePopulation.cFactory, ColumnCorrelation.cFactory,
                ColumnPairCount.cFactory, ColumnSumProducts.cFactory, ColumnSumSquaresIndependent.cFactory,
                ColumnSumSquaresDependent.cFactory, ColumnAverageIndependent.cFactory,
                ColumnAverageDependent.cFactory, ColumnIntercept.cFactory, ColumnSlope.cFactory);
        case Integer:
            return Arrays.asList(ColumnSum.cFactory, ColumnAverage.cFactory,
                    ColumnCount.cFactory, ColumnMin.cFactory, ColumnMax.cFactory, ColumnFirst.cFactory,
                    ColumnLast.cFactory, ColumnVariance.cFactory, ColumnVariancePopulation.cFactory,
                    ColumnStandardDeviation.cFactory, ColumnStandardDeviationPopulation.cFactory,
                    ColumnWeightedAverage.cFactory, ColumnCovariance.cFactory,
                    ColumnCovariancePopulation.cFactory, ColumnCorrelation.cFactory,
                    ColumnPairCount.cFactory, ColumnSumProducts.cFactory, ColumnSumSquaresIndependent.cFactory,
                    ColumnSumSquaresDependent.cFactory, ColumnAverageIndependent.cFactory,
                    ColumnAverageDependent.cFactory, ColumnIntercept.cFactory, ColumnSlope.cFactory);
        case String:
            return Arrays.asList(ColumnFirst.cFactory, ColumnLast.cFactory,
                    ColumnMax.cFactory, ColumnMin.cFactory, ColumnCount.cFactory);
        case Date:
        case DateTime:
            return Arrays.asList(ColumnFirst.cFactory, ColumnLast.cFactory,
                    ColumnMax.cFactory, ColumnMin.cFactory, ColumnCount.cFactory);
        default:
            throw new IllegalArgumentException("Invalid type: " + dataType);
        }
    }

    @Override
    public IQuantizer.Factory<?> getDefaultQuantizer()
    {
        // Takes the first entry, so the order in getAvailableQuantizers sets the default, for
        // example sorted AllValues for Integer and DateFieldQuantizer for Date. With an unknown
        // type the list is empty and get(0) throws IndexOutOfBoundsException.
        return getAvailableQuantizers().get(0);
    }

    @Override
    public ISummarizer.Factory<?> getDefaultSummarizer()
    {
        return getAvailableSummarizers().get(0);
    }

    @Override
    public String getName()
    {
        return columnName;
    }

    @Override
    public String getLabel()
    {
        // Falls back to the column name when no label was set; equals compares this result, not
        // the raw label field.
        return columnLabel != null ? columnLabel : columnName;
    }

    @Override
    public boolean isPrimaryKey()
    {
        return isPrimaryKey;
    }

    @Override
    public IAggregatedDataSource getSource()
    {
        return source;
    }

    @Override
    public IAggregationTable getTable()
    {
        return source.getTable();
    }

    @Override
    public DataType getType()
    {
        // When neither the constructor nor XML supplied a type, resolving the column fills it in,
        // because getColumn also assigns dataType.
        if (dataType == null) {
            dataType = getType(getColumn());
        }
        return dataType;
    }

    protected DataType getType(XColumnDefinition column)
    {
        // Maps the column-store ColumnType one-to-one onto DataType; any other column type throws.
        switch (column.getType()){
        case String:
            return DataType.String;
        case Date:
            return DataType.Date;
        case DateTime:
            return DataType.DateTime;
        case Integer:
            return DataType.Integer;
        case Double:
            return DataType.Double;
        default:
            throw new RuntimeException("Unimplemented type in ColumnStoreField: " + getColumn().getType());
        }
    }

    @Override
    public QuantizedValues getUniqueValues(IQuantizer quantizer, XQualifierTerm qualifier, int limit)
    {
        // The cast requires a quantizer built by one of this field's column-store factories; any
        // other IQuantizer raises ClassCastException.
        return source.getUniqueValues(this, (ColumnQuantizer) quantizer, qualifier, limit);
    }

    private static final XMLTag cColumnNameTag = new XMLStringTag("name");
    private static final XMLTag cColumnLabelTag = new XMLStringTag("label", false);
    private static final XMLTag cDataTypeTag = XMLEnumTag.create("type", DataType.class);
    private static final XMLTag cPrimaryKeyTag = new XMLBooleanTag("primaryKey", false);
    /**
     * The source is written through ColumnStoreAggregatedDataSource's registry rather than inline
     * with the field.
     */
    private static final XMLTag cDataSourceTag = XMLObjectTag.createGlobalObjectTag("source", ColumnStoreAggregatedDataSource.cRegistry);

    @Override
    public List<XMLTag> getXMLTags()
    {
        // Source comes before name in this list; the name handling in setXMLTagValue reads source,
        // so quoting can only apply if source has already been set.
        List<XMLTag> tags = super.getXMLTags();
        tags.add(cDataSourceTag);
        tags.add(cColumnNameTag);
        tags.add(cColumnLabelTag);
        tags.add(cPrimaryKeyTag);
        tags.add(cDataTypeTag);
        return tags;
    }

    @Override
    public Object getXMLTagValue(XMLTag tag)
    {
        if(tag == cDataSourceTag){
            return source;
        } else if(tag == cColumnNameTag){
            return columnName;
        } else if(tag == cColumnLabelTag){
            return columnLabel;
        } else if(tag == cDataTypeTag){
            // The raw field is written, so a type that was never resolved is written as null.
            return dataType;
        } else if(tag == cPrimaryKeyTag){
            return Boolean.valueOf(isPrimaryKey);
        } else {
            return null;
        }
    }

    @Override
    public void setXMLTagValue(XMLTag tag, Object value)
    {
        if(tag == cDataSourceTag){
            source = (ColumnStoreAggregatedDataSource) value;
            // Each source set from XML gets the listener registered; the value must be non-null.
            source.addListener(WeakReferenceListener.create(listener));
        } else if(tag == cColumnNameTag){
            columnName = (String)value;
            // The quoting depends on source having been set by an earlier tag; if source is still
            // null, the name stays as read.
            if (XMLContext.getCurrentContext().getTagVersion() < 19100) {
                // Column names of matrix data sources read from older files are quoted on load.
                if(source != null && Objects.equals(source.getDataSourceFactoryId(), "matrix-data-source")){
                    columnName = NameQuoter.quotedName(columnName);
                }
            }
        } else if(tag == cColumnLabelTag){
            columnLabel = (String)value;
        } else if(tag == cDataTypeTag){
            dataType = (DataType)value;
        } else if(tag == cPrimaryKeyTag){
            // Unboxing requires a non-null Boolean value.
            isPrimaryKey = ((Boolean)value).booleanValue();
        } else {
            super.setXMLTagValue(tag, value);
        }
    }

    public XColumnDefinition getColumnDefinition()
    {
        return getColumn();
    }

    private XColumn getColumnData()
    {
        XColumnDefinition column = getColumn();
        return column != null ? column.getData() : null;
    }
    /**
     * Package-visible cache filled by getEnumerableValues. A null value can mean either "not
     * computed" or "more values than the limit", so the cached flag tells the two apart.
     */
    List<? extends Object> cachedValues = null;
    private boolean cached = false;

    @Override
    public void getEnumerableValues(ValuesCallback callback)
    {
        // Enumerable values are cached and reset when the source table is reloaded
        if (!cached && getColumnData() instanceof XColumn.Mapped) {
            int limit = XDataNavPreferences.getPreferences().getEnumeratedValuesLimit();
            List<Object> orig = Arrays.asList(((XColumn.Mapped) getColumnData()).getMap());
            // Example: with a limit of 100 and a map of 150 entries, cachedValues becomes null and
            // cached becomes true, so callers get null until the next clearCache.
            if (orig.size() > limit){
                cachedValues = null;
            } else {
                Stream<Object> stream = orig.stream();
                if(getColumn().getType() == ColumnType.Date || getColumn().getType() == ColumnType.DateTime){
                    // Date and DateTime map entries pass through the source's dateConverter, so
                    // sorting works on the converted values.
                    stream = stream.map(ColumnStoreAggregatedDataSource.dateConverter());
                }
                // Nulls are dropped before sorted(), which uses natural ordering and cannot
                // compare null; the size check above still counted them.
                cachedValues = stream.filter(Objects::nonNull).sorted().collect(Collectors.toList());
            }
            cached = true;
        }
        callback.callBack(cachedValues);
    }

    protected XColumnDefinition getColumn()
    {
        // Resolves the column by name from the source's column-store table on first use or after
        // clearCache. A missing column throws AggregatorOperationFailedException naming the column
        // and the table label.
        if(column == null){
            column = source.getColumnStoreTable().getColumn(columnName);
            if (column == null) {
                throw new AggregatorOperationFailedException(MessageFormat.format(Messages.getString("ColumnStoreField_NoColumnErrorMsg"), columnName, getTable().getLabel()));
            }
            // Refreshes dataType from the resolved column, so a type restored from XML is replaced
            // by the table's current type.
            dataType = getType(column);
        }
        return column;
    }

    @Override
    public int hashCode()
    {
        // Label is left out of the hash although equals compares it; fields that are equal still
        // hash alike, because every hashed member is also compared.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((columnName == null) ? 0 : columnName.hashCode());
        result = prime * result + ((dataType == null) ? 0 : dataType.hashCode());
        result = prime * result + (isPrimaryKey ? 1231 : 1237);
        result = prime * result + ((source == null) ? 0 : source.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ColumnStoreField other = (ColumnStoreField) obj;
        if (columnName == null) {
            if (other.columnName != null) {
                return false;
            }
        } else if (!columnName.equals(other.columnName)) {
            return false;
        }
        // Compares getLabel(), so a null label and a label equal to the column name count as the
        // same.
        if (getLabel() == null) {
            if (other.getLabel() != null) {
                return false;
            }
        } else if (!getLabel().equals(other.getLabel())) {
            return false;
        }
        if (dataType == null) {
            if (other.dataType != null) {
                return false;
            }
        } else if (!dataType.equals(other.dataType)) {
            return false;
        }
        if (isPrimaryKey != other.isPrimaryKey) {
            return false;
        }
        if (source == null) {
            if (other.source != null) {
                return false;
            }
        } else if (!source.equals(other.source)) {
            return false;
        }
        return true;
    }

    protected void clearCache()
    {
        // Resets are handed to NotifyChange.post rather than done inline. Nulling column makes the
        // next getColumn re-read the table, and setting cached to false forces the enumerable
        // values to be rebuilt.
        NotifyChange.post(() -> {
            column = null;
            cachedValues = null;
            cached = false;
        });
    }

    @Override
    public ColumnStoreField clone()
    {
        // begin and end bracket the clone so that getCloned can map the source to its copy in the
        // same clone context; end runs in finally even when cloning fails.
        XCloneContext.cInstance.begin();
        try {
            ColumnStoreField clone = (ColumnStoreField) XCloneContext.cInstance.clone(this, super.clone());
            // super.clone() shares the original's listener, an inner object that clears the
            // original's caches, so a new listener bound to the clone is created.
            clone.listener = clone.createListener();
            clone.source = XCloneContext.cInstance.getCloned(source, true);
            // Registered directly here, whereas the constructors and XML loading wrap it in
            // WeakReferenceListener.
            clone.source.addListener(clone.listener);
            // Nulled so that the clone resolves its definition from its own source.
            clone.column = null;
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        } finally {
            XCloneContext.cInstance.end();
        }
    }

    @Override
    public ISummarizer createIdentitySummarizer()
    {
        // The identity summarizer is ColumnFirst, which every typed summarizer list also offers.
        return new ColumnFirst();
    }
}
