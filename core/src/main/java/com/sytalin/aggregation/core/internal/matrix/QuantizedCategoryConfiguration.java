/*
 * Holds the settings that build a quantized category: a main quantized field, optional grouping
 * fields, item descriptor fields, per-value renamed node names, and append-rows and read-only
 * flags. Fluent setters fill it in. realize turns it into a live category and then walks the
 * result to apply the renamed names. The XML tag methods save and restore the same fields.
 * changedSource re-targets the fields to another data source, and clone copies the configuration
 * within one clone context so that its fields follow the cloned source.
 */
package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategoryConfiguration;
import com.sytalin.core.iapi.view.spreadsheet.QInternalProjection;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QGroup;
import com.sytalin.engine.api.QNode;
import com.sytalin.engine.api.QParentNode;
import com.sytalin.engine.iapi.QInternalNode;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.api.xml.XMLTagFactory;
import com.subx.general.core.iapi.XCloneContext;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.util.ObjectUtilities;
import com.subx.general.core.iapi.xml.XMLBooleanTag;
import com.subx.general.core.iapi.xml.XMLListTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class QuantizedCategoryConfiguration
        extends ImportCategoryConfiguration<QuantizedCategoryConfiguration>
        implements QQuantizedCategoryConfiguration {
    /**
     * Main field together with its renamed values. Most methods assume it is set, and
     * getConfigForField throws a RuntimeException while it is null.
     */
    private QuantizedFieldConfiguration fieldConfig;
    private boolean appendAllRows = false;
    private boolean readOnly = false;
    /**
     * Grouping fields, each wrapped so it can carry its own renamed values. The list is null until
     * first set and is read back as an empty list.
     */
    private List<QuantizedFieldConfiguration> groupings;
    private List<SummarizedField> itemDescriptors;

    @Override
    public QuantizedField getQuantizedField() {
        return fieldConfig.getQuantizedField();
    }

    @Override
    public QuantizedCategoryConfiguration quantizedField(QuantizedField field) {
        // Replaces the whole wrapper, so names changed for the previous main field are dropped.
        fieldConfig = new QuantizedFieldConfiguration().field(field);
        return this;
    }

    @Override
    public List<QuantizedField> getGroupings() {
        // Returns a new list of the unwrapped fields, not a view, so edits to it do not reach this
        // configuration.
        return groupings == null ? Collections.emptyList() :
            groupings.stream().map(QuantizedFieldConfiguration::getQuantizedField)
                    .collect(Collectors.toList());
    }

    @Override
    public QuantizedCategoryConfiguration groupings(List<QuantizedField> fields) {
        // Each field gets a fresh wrapper, so renamed values of earlier groupings are lost. A null
        // list throws NullPointerException here.
        groupings = fields.stream().map(f -> new QuantizedFieldConfiguration().field(f))
                .collect(Collectors.toList());
        return this;
    }

    @Override
    public QuantizedCategoryConfiguration addGrouping(QuantizedField field) {
        if (groupings == null) {
            groupings = new ArrayList<>();
        }
        groupings.add(new QuantizedFieldConfiguration().field(field));
        return this;
    }

    @Override
    public List<SummarizedField> getItemDescriptors() {
        // Read-only view over the live list, so items added later through addItemDescriptor show
        // through it.
        return itemDescriptors == null ? Collections.emptyList() :
            Collections.unmodifiableList(itemDescriptors);
    }

    @Override
    public QuantizedCategoryConfiguration itemDescriptors(List<SummarizedField> fields) {
        // Copies the given list, so later changes to the caller's list do not reach this
        // configuration.
        itemDescriptors = new ArrayList<>(fields);
        return this;
    }

    @Override
    public QuantizedCategoryConfiguration addItemDescriptor(SummarizedField field) {
        if (itemDescriptors == null) {
            itemDescriptors = new ArrayList<>();
        }
        itemDescriptors.add(field);
        return this;
    }

    @Override
    public String getDefaultCategoryName() {
        return fieldConfig.getQuantizedField().getLabel();
    }

    /**
     * Finds the wrapper that holds names for a field. The main field is checked first, then the
     * groupings in order, and the first equal field wins. For example, with main field A and
     * groupings B and C, asking for C returns C's wrapper, and asking for D throws.
     */
    private QuantizedFieldConfiguration getConfigForField(IAggregationField field) {
        if (fieldConfig == null) {
            throw new RuntimeException("Category configuration not initialized: null field");
        }
        if (fieldConfig.getQuantizedField().getField().equals(field)) {
            return fieldConfig;
        }
        for (QuantizedFieldConfiguration grouping : groupings) {
            if (grouping.getQuantizedField().getField().equals(field)) {
                return grouping;
            }
        }
        throw new RuntimeException("Aggregation field not present in quantized category configuration");
    }

    @Override
    public boolean isNodeNameChanged(IAggregationField field, Object value) {
        return getConfigForField(field).isNameChanged(value);
    }

    @Override
    public String getNodeName(IAggregationField field, Object value) {
        return getConfigForField(field).getName(value);
    }

    @Override
    public QuantizedCategoryConfiguration changedNodeName(IAggregationField field,
            Object value, String changedName) {
        getConfigForField(field).changedName(value, changedName);
        return this;
    }

    @Override
    public boolean isAppendRows() {
        return appendAllRows;
    }

    @Override
    public QuantizedCategoryConfiguration withAppendRows(boolean append) {
        appendAllRows = append;
        return this;
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public QuantizedCategoryConfiguration withReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        return this;
    }

    @Override
    public QCategory realize() {
        QuantizedCategory quantized =
                (QuantizedCategory) QQuantizedCategory.cFactory.create(fieldConfig.getQuantizedField());
        QCategory cat = quantized.getCategory();
        String axis = axisHint;
        // An explicit axis hint wins. Only without one does a row field default to the row axis;
        // any other field gets no hint at all.
        if (axisHint == null && fieldConfig.getQuantizedField().getField() instanceof IAggregationRowField) {
            axis = "row";
        }
        if (axis != null) {
            cat.set(QInternalProjection.categoryAxisHint, axis);
        }
        quantized.setName(getCategoryName());
        if (isCategoryNameChanged()) {
            cat.set(Properties.cNodeNameChanged, true);
        }
        quantized.setGroupingFields(getGroupings());
        for (SummarizedField field : getItemDescriptors()) {
            quantized.addItemDescriptorField(field);
        }
        // Renamed values are applied only after the grouping and descriptor fields are set, so the
        // walk sees the children present at that point.
        setChangedNames(cat);
        // Append-rows is applied only when the factory returned an AllRowsCategory; for any other
        // category the flag stays in the configuration with no effect here.
        if (quantized instanceof AllRowsCategory) {
            ((AllRowsCategory) quantized).setAppendRows(appendAllRows);
        }
        quantized.setReadOnly(readOnly);
        return cat;
    }

    /**
     * Recurses through groups. A group is renamed using its own grouping field and group value
     * before its children are visited; any other child is treated as an item of the main field and
     * keyed by its item value.
     */
    protected void setChangedNames(QParentNode node) {
        for (QNode child : node.getChildren()) {
            if (child instanceof QGroup) {
                setNameIfChanged(child, child.get(Properties.GROUPING_FIELD_PROPERTY),
                        child.get(Properties.QUANTIZED_GROUP_VALUE_PROPERTY));
                setChangedNames((QGroup) child);
            } else {
                setNameIfChanged(child, fieldConfig.getQuantizedField().getField(),
                        child.get(Properties.cQuantizedItemValueProperty));
            }
        }
    }

    protected void setNameIfChanged(QNode node, IAggregationField field, Object value) {
        // A node whose field has no wrapper makes this throw. A node whose value was never renamed
        // keeps its current name and gets no changed flag.
        QuantizedFieldConfiguration config = getConfigForField(field);
        if (config.isNameChanged(value)) {
            ((QInternalNode) node).forceName(config.getName(value));
            node.set(Properties.cNodeNameChanged, true);
        }
    }

    /**
     * The tags are static so that the get and set methods below can match a tag by identity.
     */
    private static final XMLTag FIELD_TAG = XMLTagFactory.createObjectTag("field",
            QuantizedFieldConfiguration.class, false);
    private static final XMLTag GROUPINGS_TAG = new XMLListTag("groupings",
            QuantizedFieldConfiguration.class);
    private static final XMLTag DESCRIPTORS_TAG = new XMLListTag("descriptors",
            SummarizedField.class);
    private static final XMLTag APPEND_ROWS_TAG = new XMLBooleanTag("append-rows");
    private static final XMLTag READ_ONLY_TAG = new XMLBooleanTag("read-only");

    @Override
    public List<XMLTag> getXMLTags() {
        // Appends to the superclass's tag list, so its tags come first and these follow in a fixed
        // order.
        List<XMLTag> tags = super.getXMLTags();
        tags.add(FIELD_TAG);
        tags.add(GROUPINGS_TAG);
        tags.add(DESCRIPTORS_TAG);
        tags.add(APPEND_ROWS_TAG);
        tags.add(READ_ONLY_TAG);
        return tags;
    }

    @Override
    public Object getXMLTagValue(XMLTag tag) throws InvalidTagException {
        if (tag == FIELD_TAG) {
            return fieldConfig;
        }
        if (tag == GROUPINGS_TAG) {
            return groupings;
        }
        if (tag == DESCRIPTORS_TAG) {
            return itemDescriptors;
        }
        if (tag == APPEND_ROWS_TAG) {
            return appendAllRows;
        }
        if (tag == READ_ONLY_TAG) {
            return readOnly;
        }
        return super.getXMLTagValue(tag);
    }

    @Override
    public void setXMLTagValue(XMLTag tag, Object value) throws InvalidTagException {
        if (tag == FIELD_TAG) {
            fieldConfig = (QuantizedFieldConfiguration) value;
        } else if (tag == GROUPINGS_TAG) {
            groupings = ObjectUtilities.cast(value);
        } else if (tag == DESCRIPTORS_TAG) {
            itemDescriptors = ObjectUtilities.cast(value);
        } else if (tag == APPEND_ROWS_TAG) {
            appendAllRows = (Boolean) value;
        } else if (tag == READ_ONLY_TAG) {
            readOnly = (Boolean) value;
        } else {
            super.setXMLTagValue(tag, value);
        }
    }

    @Override
    public QQuantizedCategoryConfiguration changedSource(IAggregatedDataSource source) {
        if (fieldConfig != null) {
            QuantizedField quantized = fieldConfig.getQuantizedField();
            if (quantized.getField() instanceof IAggregationRowField) {
                IAggregationRowField newRowField = source.getTable().getRowField();
                // The wrapper itself is kept, so the main field's renamed values survive the
                // change of source; only its quantizer is reset to the default.
                fieldConfig.field(new QuantizedField(newRowField,
                        (IQuantizer) newRowField.getDefaultQuantizer().create()));
            } else {
                QuantizedField copy = quantized.createCopyIn(source);
                if (copy == null) {
                    throw new MissingFieldException(Messages.getString(
                            "QuantizedCategoryConfiguration.IncompatibleSourceMsg")); //$NON-NLS-1$
                }
                fieldConfig.field(copy);
            }
        }
        if (groupings != null) {
            // Groupings are updated in place, so if a later grouping cannot be copied, the earlier
            // ones already point at the new source when the exception propagates.
            groupings.stream()
                    .forEach(fld -> {
                        QuantizedField copy = fld.getQuantizedField().createCopyIn(source);
                        if (copy != null) {
                            fld.field(copy);
                        } else {
                            throw new MissingFieldException(Messages.getString(
                                    "QuantizedCategoryConfiguration.IncompatibleSourceMsg")); //$NON-NLS-1$
                        }
                    });
        }
        if (itemDescriptors != null) {
            // Descriptors are built into a new list that is assigned only after every copy
            // succeeds, so a failure leaves the old list untouched.
            itemDescriptors = itemDescriptors.stream()
                    .map(sf -> {
                        SummarizedField copy = sf.createCopyIn(source);
                        if (copy != null) {
                            return copy;
                        } else {
                            throw new MissingFieldException(Messages.getString(
                                    "QuantizedCategoryConfiguration.IncompatibleSourceMsg")); //$NON-NLS-1$
                        }
                    })
                    .collect(Collectors.toList());
        }
        return this;
    }

    @Override
    public QuantizedCategoryConfiguration clone() {
        // Runs inside one clone context so that shared objects resolve to the same copies. The end
        // call in finally keeps begin and end paired even when a copy fails.
        XCloneContext.cInstance.begin();
        try {
            QuantizedCategoryConfiguration clone =
                    (QuantizedCategoryConfiguration) XCloneContext.cInstance
                            .clone(this, super.clone());
            // Requires fieldConfig to be set. Its clone calls begin and end again on the same
            // context while this one is still open.
            clone.fieldConfig = fieldConfig.clone();
            clone.groupings = groupings == null ? null
                    : CollectionUtilities.deepClone(groupings);
            // Descriptors are copied into the cloned counterpart of the original main field's
            // source, fetched with getCloned(..., true), so they follow the same source as the
            // cloned fields.
            IAggregatedDataSource source =
                    XCloneContext.cInstance.getCloned(fieldConfig.getQuantizedField()
                            .getField().getSource(), true);
            clone.itemDescriptors = itemDescriptors == null ? null
                    : itemDescriptors.stream().map((sf) -> sf.createCopyIn(source))
                            .collect(Collectors.toList());
            return clone;
        } finally {
            XCloneContext.cInstance.end();
        }
    }
}
