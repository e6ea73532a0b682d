/*
 * Quantizer for primary-key fields whose groups are labelled with the values of a separate label
 * field. Grouping is a plain reference to a field's column definition, and getLabelExpression
 * builds that grouping on the label field and keeps only its expression. Both copy methods build a
 * new instance around a label field, and the identity quantizer is AllValues. FACTORY registers
 * the class with a localized label.
 */
package com.sytalin.aggregation.core.internal.columnstore;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.internal.PrimaryKeyLabelQuantizer;
import com.sytalin.aggregation.core.internal.columnstore.quantizer.AllValues;
import com.sytalin.aggregation.core.internal.columnstore.quantizer.ColumnQuantizer;
import com.subx.columnstore.api.query.XExpression;
import com.subx.columnstore.api.query.XGrouping;
import com.subx.columnstore.api.query.scalar.XColumnReference;
import com.subx.general.data.core.api.Sort;

/**
 * A quantizer that defines the labels a user sees for a field that forms part of
 * the primary key of the source data.  Its identity quantizer is {@link AllValues}.
 */
public class PrimaryKeyColumnLabelQuantizer extends PrimaryKeyLabelQuantizer
        implements ColumnQuantizer {
    public static IQuantizer.Factory<PrimaryKeyColumnLabelQuantizer> FACTORY =
            new ColumnQuantizer.Factory<PrimaryKeyColumnLabelQuantizer>(
                    PrimaryKeyColumnLabelQuantizer.class,
                    Messages.getString("PrimaryKeyColumnLabelQuantizer_Label"));

    public PrimaryKeyColumnLabelQuantizer() {
    }

    public PrimaryKeyColumnLabelQuantizer(IAggregationField labelField) {
        super(labelField);
    }

    @Override
    public PrimaryKeyColumnLabelQuantizer createCopy(Sort newSort) {
        // newSort is not used; the copy keeps the same label field.
        return new PrimaryKeyColumnLabelQuantizer(labelField);
    }

    @Override
    public PrimaryKeyColumnLabelQuantizer createCopy(IAggregationField labelField) {
        return new PrimaryKeyColumnLabelQuantizer(labelField);
    }

    @Override
    protected IQuantizer createIdentityQuantizer() {
        // AllValues groups by each raw column value, giving the unlabelled form of this quantizer.
        return new AllValues();
    }

    @Override
    public XGrouping createGrouping(ColumnStoreField field, boolean summarize) {
        return XGrouping.cFactory.create(
            XColumnReference.cFactory.create(field.getColumnDefinition()), summarize);
    }

    public XExpression getLabelExpression() {
        // labelField must be a ColumnStoreField or the cast throws ClassCastException; summarize
        // is false because only the expression is taken from the grouping.
        return createGrouping((ColumnStoreField) labelField, false).getExpression();
    }

}
