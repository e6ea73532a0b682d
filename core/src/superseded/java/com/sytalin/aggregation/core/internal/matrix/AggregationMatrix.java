/*
 * Attaches an aggregation runtime to a matrix and keeps the matrix's cells filled from an
 * aggregated data source. The nested Adapter hands out the single instance stored in a matrix
 * property and creates it on first request; the constructor then registers a structure listener
 * and a data source listener. Quantized categories supply group-by fields, the data item category
 * supplies summarized fields, and an optional qualifier term filters the query, and the listener
 * throws when an added category, item or qualifier is incompatible with the current fields.
 * Structural and data source changes mark the matrix as needing update and, when auto update is
 * on, run an update in a nested transaction, often deferred until just before the current
 * transaction commits. An update maps each query row to cell coordinates through per-category
 * value-to-index caches, writes the values, then empties linked cells that the query did not fill.
 */
package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.api.AggregatorAddFieldException;
import com.sytalin.aggregation.core.api.AggregatorOperationFailedException;
import com.sytalin.aggregation.core.api.AggregatorRuntimeException;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.IHasParentTable;
import com.sytalin.aggregation.core.api.IQueryResults;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.ResultField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataItem;
import com.sytalin.aggregation.core.api.matrix.QDataItemCategory;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XExpression;
import com.sytalin.aggregation.core.api.qualifier.XLogicalQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.engine.api.IValueSetter;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.iapi.XCompressedBitmap;
import com.subx.general.core.api.OperationCanceledException;
import com.subx.general.core.api.adaptable.AdaptableUtilities;
import com.subx.general.core.api.adaptable.IAdapter;
import com.subx.general.core.api.notification.AbstractNotifier;
import com.subx.general.core.api.notification.WeakReferenceListener;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.api.progress.IProgressManager;
import com.subx.general.core.api.progress.ThreadProgressManager;
import com.subx.general.core.api.property.IPropertyObject;
import com.subx.general.core.api.property.XAnonymousProperty;
import com.subx.general.core.api.property.XProperty;
import com.subx.general.core.api.region.XCoordinate;
import com.subx.general.core.api.region.XRange;
import com.subx.general.core.api.transaction.ITransaction;
import com.subx.general.core.iapi.Printf;
import com.subx.general.core.iapi.change.InsignificantChange;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.logging.Level;
import com.subx.general.core.iapi.logging.Logger;
import com.subx.general.core.iapi.math.SubxDateTime;
import com.subx.general.core.iapi.privilege.PrivilegedBlock;
import com.subx.general.core.iapi.role.CurrentSession;
import com.subx.general.core.iapi.transaction.TransactionManager;

import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AggregationMatrix extends AbstractNotifier implements QAggregationMatrix {

    /**
     * Logger used for the update timing message and for query values that match no category item.
     */
    private static final String sLoggerName = "com.sytalin.aggregation.core.internal.matrix.AggregationMatrix";

    /**
     * Holds the runtime instance for a matrix; the constructor writes it and the Adapter reads it,
     * so later adapt calls on the same matrix return the same object.
     */
    private static XAnonymousProperty<AggregationMatrix> cAggregationRuntimeProperty = XAnonymousProperty.cFactory.get("com.sytalin.aggregation.core.AggregationMatrixRuntime", "Aggregation Matrix", AggregationMatrix.class, false, false);
    /**
     * Stored on the matrix rather than in a field; needsUpdate treats an absent value as false.
     */
    private static XAnonymousProperty<Boolean> cNeedsUpdateProperty = XAnonymousProperty.cFactory.get("needsUpdate", Boolean.class);

    /**
     * The qualifier lives on the matrix, and getQualifier returns a clone, so changing a returned
     * term has no effect until it is passed back through setQualifier.
     */
    private static XAnonymousProperty<XQualifierTerm> cQualifierTermProperty = XAnonymousProperty.cFactory.get("com.sytalin.aggregation.core.Qualifier", XQualifierTerm.class);

    /**
     * Adapter for AggregationMatrix interfaces.
     *
     *
     */
    public static class Adapter implements IAdapter {

        /**
         * {@inheritDoc}
         */
        @SuppressWarnings("unchecked")
        public <T> T adapt(Object object, Class<T> interfaceClass) {
            // Only requests for QAggregationMatrix, or a subtype of it, on a QMatrix are answered;
            // anything else returns null.
            if (QAggregationMatrix.class.isAssignableFrom(interfaceClass) && object instanceof QMatrix) {
                QMatrix matrix = (QMatrix)object;
                QAggregationMatrix agg = matrix.get(cAggregationRuntimeProperty);
                if (agg == null) {
                    // The constructor stores the new instance in the runtime property, so the next
                    // adapt call finds it instead of building a second one.
                    agg = new AggregationMatrix(matrix);
                }
                return interfaceClass.cast(agg);
            }
            return null;
        }

        /**
         * {@inheritDoc}
         */
        public Set<Class<?>> getAllInterfaces(Object object) {
            // The interface is advertised for every QMatrix, whether or not a runtime has been
            // created yet.
            if (object instanceof QMatrix) {
                return CollectionUtilities.singleton((Class<?>)QAggregationMatrix.class);
            }
            return Collections.emptySet();
        }

    }

    /**
     * The matrix this runtime serves, assigned once in the constructor.
     */
    QMatrix matrix;

    /**
     * A single listener instance, so the undo and redo actions posted in the constructor remove
     * and add the same object.
     */
    QMatrix.StructureListener listener = new MatrixListener();

    /**
     * Listens to the Matrix for changes which may affect the QAggregationMatrix's operation.
     */
    private class MatrixListener extends QMatrix.StructureListenerAdapter implements IPropertyObject.Mutable.Listener {
        // StructureListener implementation
        @Override
        public void categoryWillAdd(QMatrix sender, QCategory category, int index) {
            // Runs before the category joins the matrix, so throwing here rejects the add. Data
            // item and quantized categories are validated; other categories pass unchecked.
            QDataItemCategory itemCat = category.getInterface(QDataItemCategory.class);
            QQuantizedCategory quantizedCat;
            if (itemCat != null) {
                // An empty data item category may already be shared with other matrices, so it is
                // checked against their fields rather than its own items.
                if (!itemCat.hasDataItems()) {
                    IAggregatedDataSource source = getDataSource();
                    // With no data source there is nothing to compare against, and the add is
                    // allowed.
                    if (source == null) {
                        return;
                    }
                    Set<IAggregationField> myFields = getFields();
                    for (QMatrix matrix : category.getMatrices()) {
                        if (AggregationMatrix.this.matrix == matrix) {
                            continue;
                        }
                        // see if other matrix is compatible.
                        AggregationMatrix aggMatrix = (AggregationMatrix)matrix.getInterface(QAggregationMatrix.class);
                        Set<IAggregationField> fields = aggMatrix.getFields();
                        // Only the first field of the other matrix is tested against this matrix's
                        // full field set; another matrix with no fields passes.
                        if (fields.size() > 0 && !source.isCompatibleField(myFields,
                                    fields.iterator().next())) {
                            throw new AggregatorAddFieldException(Printf.format(Messages.getString("AggregationMatrix_NoDropErrorMsg1"), category.getName(),  //$NON-NLS-1$
                                    AggregationMatrix.this.matrix.getName()));
                        }
                    }
                    // Every sharing matrix passed, so the empty category is accepted without
                    // further checks.
                    return;
                } else if (!canAddField(itemCat.getDataItems().get(0).getField().getField())) {
                    throw new AggregatorAddFieldException(Printf.format(Messages.getString("AggregationMatrix_NoDropErrorMsg1"), category.getName(),  //$NON-NLS-1$
                            AggregationMatrix.this.matrix.getName()));
                }
            } else if ((quantizedCat = category.getInterface(QQuantizedCategory.class)) != null && !canAddField(quantizedCat.getQuantizedField().getField())) {
                throw new AggregatorAddFieldException(Printf.format(Messages.getString("AggregationMatrix_NoDropErrorMsg2"), category.getName(),  //$NON-NLS-1$
                        AggregationMatrix.this.matrix.getName()));
            }
        }

        @Override
        public void categoryDidAdd(QMatrix sender, final QCategory category, int index) {
            // Both branches refresh the auto update setup, schedule a refresh unless it is
            // suppressed, and tell listeners that isUpdatable may differ. A data item category
            // schedules a data-only refresh (null), while a quantized category passes itself so
            // its items are rebuilt before the data.
            QDataItemCategory itemCat = category.getInterface(QDataItemCategory.class);
            if (itemCat != null) {
                updateAutoUpdateStatus();
                final boolean suppress = suppressUpdateForCategoryAdd(category);
                if (!suppress) {
                    autoUpdateDataAtEndOfTransaction(null);
                }
                notifyIsUpdatableMayHaveChanged();
            } else if (category.getInterface(QQuantizedCategory.class) != null) {
                updateAutoUpdateStatus();
                final boolean suppress = suppressUpdateForCategoryAdd(category);
                if (!suppress) {
                    autoUpdateDataAtEndOfTransaction(category.getInterface(QQuantizedCategory.class));
                }
                notifyIsUpdatableMayHaveChanged();
            }
        }

        /**
         * Suppress the update when the category is already linked to another matrix
         * and this matrix has neither a qualifier nor another data item category.
         */
        private boolean suppressUpdateForCategoryAdd(final QCategory category) {
            // Example: the category is also in matrix M2, this matrix has no qualifier, and its
            // only other category is quantized, so the result is true; adding a second data item
            // category or a qualifier makes it false.
            boolean suppress = false;
            // check for category already in other Cat matrices
            for (QMatrix table : category.getMatrices()) {
                if (AggregationMatrix.this.matrix == table) {
                    continue;
                }
                suppress = true;
                break;
            }
            if (suppress) {
                // check for data cube linked / qualified
                if (getQualifier() != null) {
                    return false;
                }
                for (QCategory cat : AggregationMatrix.this.matrix.getCategories()) {
                    if (cat != category && cat.getInterface(QDataItemCategory.class) != null) {
                        return false;
                    }
                }
            }
            return suppress;
        }

        @Override
        public void categoryDidRemove(QMatrix sender, QCategory category, int index) {
            // Removing a data item category empties the input cells; removing a quantized category
            // triggers a refresh.
            QDataItemCategory itemCat = category.getInterface(QDataItemCategory.class);
            if (itemCat != null) {
                // Only the first item is examined to decide whether the removed category held data
                // items.
                QDataItem item = category.getItemAt(0).getInterface(QDataItem.class);
                if (item != null) {
                    // Clearing waits until just before commit. Calculation is stopped so the model
                    // does not recompute after each cleared cell, and the finally block restarts
                    // it even if clearing throws.
                    TransactionManager.instance().performBeforeCommit(new VoidOperation() {
                        public void execute() {
                            matrix.getModel().stopCalculation();
                            try {
                                matrix.clearAllInputCells();
                            } finally {
                                matrix.getModel().startCalculation();
                            }
                        }
                    });
                }
                notifyIsUpdatableMayHaveChanged();
            } else if (category.getInterface(QQuantizedCategory.class) != null) {
                // If the removed quantized category still belongs to another matrix it is passed
                // on and rebuilt; otherwise only the data is refreshed.
                if (category.getMatrices().size() > 0) {
                    autoUpdateDataAtEndOfTransaction(category.getInterface(QQuantizedCategory.class));
                } else {
                    autoUpdateDataAtEndOfTransaction(null);
                }
                notifyIsUpdatableMayHaveChanged();
            }
        }

        /**
         * Marks the matrix for update and, if auto update is on, updates it before the transaction commits.
         * @param category the quantized category to update first, or null
         */
        private void autoUpdateDataAtEndOfTransaction(final QQuantizedCategory category) {
            // The needs-update flag is set at once, so needsUpdate reports stale data even when
            // auto update is off.
            setNeedsUpdate(true);
            // A matrix without a model is skipped, because updateDimension stops and restarts
            // calculation on that model.
            if (isAutoUpdate() && matrix.getModel() != null) {
                // The work is deferred until just before commit so the structural change is
                // complete when the query runs, and the nested transaction keeps a cancel or
                // failure separate from the outer transaction.
                TransactionManager.instance().performBeforeCommit(new VoidOperation() {
                    public void execute() {
                        invokeInNestedTransaction(new VoidOperation() {
                            public void execute() {
                                updateDimension(category);
                            }
                        });
                    }
                });
            }
        }

        // Mutable.Listener implementation
        public <T extends IPropertyObject.Mutable, V> void propertyDidChange(T object, XProperty<? super T, V> property, V oldValue, V newValue) {
            // Only qualifier changes are handled. The exception is raised after the value is set
            // and propagates to the caller of the set.
            if (property == cQualifierTermProperty) {
                if (newValue != null && !canAddQualifier((XQualifierTerm)newValue)) {
                    throw new AggregatorAddFieldException(Printf.format(Messages.getString("AggregationMatrix_NoDropErrorMsg3"), matrix.getName()));  //$NON-NLS-1$
                }
                // Listeners receive the old and new terms exactly as stored on the matrix.
                for (QAggregationMatrix.Listener listener : getListenerArray(QAggregationMatrix.Listener.class)) {
                    listener.qualifierTermDidChange(AggregationMatrix.this, (XQualifierTerm)oldValue, (XQualifierTerm)newValue);
                }
            }
        }

        /**
         * @param qualifier
         */
        private boolean canAddQualifier(XQualifierTerm qualifier) {
            // Collects every field the term references and requires each one to pass canAddField
            // against the current fields.
            Set<IAggregationField> fields = CollectionUtilities.createHashSet();
            // - be sure fields only reference one table heirachy
            if (!(qualifier instanceof XLogicalQualifierTerm)) {
                // A single comparator contributes its field once for each Field argument; the set
                // removes repeats.
                for (XExpression arg : ((XComparatorQualifierTerm)qualifier).getArguments()) {
                    if (arg instanceof XExpression.Field) {
                        fields.add(((XComparatorQualifierTerm)qualifier).getField());
                    }
                }
            } else {
                gatherFields(fields, (XLogicalQualifierTerm) qualifier);
            }
            // A term that references no fields adds nothing to check and is accepted.
            for (IAggregationField field : fields) {
                if (!canAddField(field)) {
                    return false;
                }
            }
            return true;
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public void itemsDidAdd(QMatrix sender, QCategory category, int beginningIndex, int count) {
            // Only items added to a data item category are checked and refreshed.
            QDataItemCategory itemCat = category.getInterface(QDataItemCategory.class);
            if (itemCat != null) {
                final List<QDataItem> itemsToUpdate = CollectionUtilities.createArrayList();
                for (int ct = beginningIndex; ct < beginningIndex + count; ct++) {
                    QDataItem item = category.getItemAt(ct).getInterface(QDataItem.class);
                    if (item != null) {
                        // The first incompatible item throws and aborts the whole batch before any
                        // refresh is scheduled.
                        if (!canAddField(item.getField().getField())) {
                            throw new AggregatorAddFieldException(Printf.format(Messages.getString("AggregationMatrix_NoDropErrorMsg4"),  //$NON-NLS-1$
                                    item.getItem().getName(), matrix.getName()));
                        }
                        itemsToUpdate.add(item);
                    }
                }
                if (itemsToUpdate.size() > 0) {
                    // Accepted items are refreshed just before commit; autoUpdate decides between
                    // a full update and an update of only these items.
                    TransactionManager.instance().performBeforeCommit(new VoidOperation() {
                        public void execute() {
                            autoUpdate(itemsToUpdate);
                        }
                    });
                }
            }
        }

    }

    /**
     * This object holds the listener strongly, while sources only receive a weak wrapper of it, so
     * the listener stays reachable as long as this runtime does.
     */
    private IAggregatedDataSource.Listener datasourceListener = new IAggregatedDataSource.ListenerAdapter() {
        @SuppressWarnings("synthetic-access")
        @Override
        public void dataSourceDidChange(IAggregatedDataSource sender) {
            // The listener may still be registered on a source this matrix no longer uses; only a
            // change in the current source triggers a refresh.
            if (sender == getDataSource()) {
                autoUpdate();
            }
        }
    };

    /**
     * Private constructor called by the adapter.
     * @param aMatrix
     */
    private AggregationMatrix(QMatrix aMatrix) {
        // The runtime is stored on the matrix first, so an adapt call made during the rest of
        // construction finds this instance.
        matrix = aMatrix;
        matrix.set(cAggregationRuntimeProperty, this);
        // Registration is posted as a change whose redo adds the listener and whose undo removes
        // it, so undoing the creation also detaches the listener.
        new InsignificantChange() {
            public void redo() {
                matrix.addListener(listener);
            }

            public void undo() {
                matrix.removeListener(listener);
            }
        }.post();
        // A matrix without a source yet registers later, in updateAutoUpdateStatus, once a
        // category or qualifier links it to one.
        if (getDataSource() != null) {
            getDataSource().addListener(WeakReferenceListener.create(datasourceListener));
        }
    }

    /**
     * {@inheritDoc}
     */
    public QDataItemCategory getDataItemCategory() {
        // Returns the first category that adapts to a data item category, or null when there is
        // none.
        for (QCategory cat : matrix.getCategories()) {
            QDataItemCategory itemCat = AdaptableUtilities.getInterface(cat, QDataItemCategory.class);
            if (itemCat != null) {
                return itemCat;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public QMatrix getMatrix() {
        return matrix;
    }

    /**
     * {@inheritDoc}
     */
    public List<QQuantizedCategory> getQuantizedCategories() {
        // Returns a new list in the order of matrix.getCategories; it is empty when no category is
        // quantized.
        List<QQuantizedCategory> results = new ArrayList<QQuantizedCategory>();
        for (QCategory cat : matrix.getCategories()) {
            QQuantizedCategory itemCat = AdaptableUtilities.getInterface(cat, QQuantizedCategory.class);
            if (itemCat != null) {
                results.add(itemCat);
            }
        }
        return results;
    }

    /**
     * {@inheritDoc}
     */
    public IAggregationTable getRootTable() {
        // The first category that yields a table decides the result. Within one category, a data
        // item category with items overrides the quantized field's table, because the break is
        // only tested at the top of the next iteration.
        IAggregationTable retval = null;
        for (QCategory cat: matrix.getCategories()) {
            if (retval !=  null) {
                break;
            }
            QQuantizedCategory quantized = AdaptableUtilities.getInterface(cat, QQuantizedCategory.class);
            if (quantized != null) {
                retval =  quantized.getQuantizedField().getField().getTable();
            }
            QDataItemCategory data = AdaptableUtilities.getInterface(cat, QDataItemCategory.class);
            if (data != null && data.hasDataItems()) {
                retval = data.getDataItems().get(0).getField().getField().getTable();
            }
        }
        // No category references a field, so the qualifier's leftmost comparator is used instead.
        if (retval == null) {
            XQualifierTerm term = getQualifier();
            // Descends through the first term at each level. Example: AND(OR(a > 1, b < 2), c = 3)
            // reaches a > 1, and a's table is used.
            while (term instanceof XLogicalQualifierTerm) {
               term = ((XLogicalQualifierTerm)term).getTerms().get(0);
            }
            if (term instanceof XComparatorQualifierTerm) {
                retval = ((XComparatorQualifierTerm)term).getField().getTable();
            }
        }
        // Climbs to the topmost parent, so tables reached through different paths resolve to the
        // same root.
        while (retval instanceof IHasParentTable) {
            retval = ((IHasParentTable)retval).getParentTable();
        }
        return retval;
    }

    /**
     * {@inheritDoc}
     */
    public IAggregatedDataSource getDataSource() {
        // Returns null when neither the categories nor the qualifier reference a field.
        IAggregationTable table = getRootTable();
        if (table != null) {
            return table.getSource();
        }
        return null;
    }
    
    /**
     * Builds a new set on each call, holding the union of category fields and qualifier fields.
     */
    protected Set<IAggregationField> getFields() {
        Set<IAggregationField> fields = CollectionUtilities.createHashSet();
        gatherFields(fields);
        return fields;
    }

    private void gatherFields(Set<IAggregationField> fields) {
        // + fields in all categories 
        for (QCategory cat : matrix.getCategories()) {
            // A category is tested for both interfaces, so one that adapts to both contributes
            // both kinds of field.
            QQuantizedCategory quantized = (QQuantizedCategory)AdaptableUtilities.getInterface(cat, QQuantizedCategory.class);
            if (quantized != null) {
                fields.add(quantized.getQuantizedField().getField());
            }
            QDataItemCategory item = (QDataItemCategory)AdaptableUtilities.getInterface(cat, QDataItemCategory.class);
            if (item != null) {
                for (QDataItem thisItem : item.getDataItems()) {
                    fields.add(thisItem.getField().getField());
                }
            }
        }
        // + fields in qualifier
        XQualifierTerm qualifier = getQualifier();
        // Both logical and comparator qualifiers are covered; any other term type adds nothing.
        if (qualifier instanceof XLogicalQualifierTerm) {
            gatherFields(fields, (XLogicalQualifierTerm) qualifier);
        } else if (qualifier instanceof XComparatorQualifierTerm) {
            for (XExpression expression : ((XComparatorQualifierTerm)qualifier).getArguments()) {
                if (expression instanceof XExpression.Field) {
                    fields.add(((XComparatorQualifierTerm)qualifier).getField());
                }
            }
        }

    }

    /**
     * Recurses through nested logical terms and collects the field of each comparator that has a
     * Field argument.
     */
    private void gatherFields(Set<IAggregationField> fields, XLogicalQualifierTerm qualifier) {
        for (XQualifierTerm term : ((XLogicalQualifierTerm)qualifier).getTerms()) {
            if (term instanceof XLogicalQualifierTerm) {
                gatherFields(fields, (XLogicalQualifierTerm)term);
            } else if (term instanceof XComparatorQualifierTerm) {
                for (XExpression arg : ((XComparatorQualifierTerm)term).getArguments()) {
                    if (arg instanceof XExpression.Field) {
                        fields.add(((XComparatorQualifierTerm)term).getField());                        
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("rawtypes")
    public boolean canModifyAggregation() {
        // Checks cCanModifyAggregation on this matrix; canAddField returns false whenever this
        // check fails.
        return cCanModifyAggregation.checkPermission(matrix, null);
    }

    /**
     * {@inheritDoc}
     */
    public boolean canAddField(IAggregationField field) {
        // Example: a matrix with no fields accepts any field. If it holds f1 and f2 from source S,
        // the answer is S.isCompatibleField({f1, f2}, field), with S taken from whichever field
        // the hash set returns first.
        boolean can = false;
        if (canModifyAggregation()) {
            Set<IAggregationField> currentFields = CollectionUtilities.createHashSet();
            gatherFields(currentFields);
            if (currentFields.size() == 0) {
                can = true;
            } else {
                IAggregatedDataSource currentSource = currentFields.iterator().next().getSource();
                // A current field with no source causes every new field to be rejected.
                can = currentSource != null && currentSource.isCompatibleField(currentFields, field);
            }
        }
        return can;
    }

    /**
     * {@inheritDoc}
     */
    public XQualifierTerm getQualifier() {
        // The stored term is cloned, so callers cannot change it in place.
        XQualifierTerm qt = matrix.get(cQualifierTermProperty);
        if (qt != null) {
            return qt.clone();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("rawtypes")
    public void setQualifier(final XQualifierTerm qualifier) {
        // Throws when the caller lacks modify permission, even if the qualifier would not change.
        cCanModifyAggregation.assertPermission(matrix, null);
        XQualifierTerm myQualifier = getQualifier();
        // A change from null to null, or to an equivalent tree, is a no-op: nothing is stored, no
        // listener is called and no update runs.
        if ((myQualifier == null && qualifier != null) || (myQualifier != null && (qualifier == null || !myQualifier.isEquivalentTree(qualifier)))) {
            // A clone is stored, and the property change goes to MatrixListener.propertyDidChange,
            // which validates the term and notifies listeners.
            matrix.set(cQualifierTermProperty, (qualifier == null) ? null : qualifier.clone());
            // The qualifier may be the first reference to a source, so the source listener and the
            // auto refresh default are set up before the update.
            this.updateAutoUpdateStatus();
            autoUpdate();
            // Each other matrix that shares a quantized category with this one is refreshed once;
            // the set avoids repeats when several categories are shared.
            HashSet<AggregationMatrix> aggs = new HashSet<AggregationMatrix>();
            for (QQuantizedCategory category : getQuantizedCategories()) {
                for (QMatrix m : category.getCategory().getMatrices()) {
                    if (m != matrix) {
                        AggregationMatrix am = m.getInterface(AggregationMatrix.class);
                        if (am != null) {
                            aggs.add(am);
                        }
                    }
                }
            }
            for (AggregationMatrix am : aggs) {
                am.autoUpdate();
            }
        }
    }

    /**
     * Marks the matrix for update and updates it if auto update is on.
     */
    public void autoUpdate() {
        // The matrix is marked stale first, and the update runs in a nested transaction only when
        // auto update is on and a model exists.
        setNeedsUpdate(true);
        if (isAutoUpdate() && matrix.getModel() != null) {
            invokeInNestedTransaction(new VoidOperation() {

                public void execute() {
                    update();
                }
            });
        }
    }

    /**
     * Auto updates all data items of the data item category.
     */
    public void autoUpdateData() {
        // Refreshes every item of the data item category; nothing happens when the matrix has
        // none.
        if (getDataItemCategory() != null) {
            autoUpdate(getDataItemCategory().getDataItems());
        }
    }

    /**
     * Update the Matrix with the given Data Items.  
     * @param aDataItem
     */
    public void autoUpdate(final List<QDataItem> aDataItem) {
        // Marks the matrix stale, then updates only when auto update is on and a model exists.
        setNeedsUpdate(true);
        if (isAutoUpdate() && matrix.getModel() != null) {
            // When a row category exists, a full update that includes rebuilding the dimensions
            // replaces the update of just the given items.
            if (getRowCategory() != null) {
                invokeInNestedTransaction(new VoidOperation() {
                    public void execute() {
                        update();
                    }
                });
            } else {
                invokeInNestedTransaction(new VoidOperation() {
                    public void execute() {
                        update(aDataItem);
                    }
                });
            }
        }        
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("rawtypes")
    public boolean canUpdate() {
        return cCanUpdate.checkPermission(matrix, null);
    }
    
    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("synthetic-access")
    public void update() {
        // Dimensions are rebuilt before the data, so the value-to-item caches built in
        // update(List) see the new items. Calculation stays stopped for the whole batch and is
        // restarted in finally.
        cCanUpdate.assertPermission(matrix, null);
        long start = System.currentTimeMillis();
        matrix.getModel().stopCalculation();
        try {
            CurrentSession.performInsecurely(new VoidOperation() {
                
                public void execute() {
                    updateDimensions();
                    updateData();
                    setNeedsUpdate(false);
                }
            });
        } catch (RuntimeException e) {
            // Aggregator exceptions and cancellation pass through unchanged; any other runtime
            // exception is wrapped with the matrix name.
            if (e instanceof AggregatorRuntimeException || e instanceof OperationCanceledException) {
                throw e;
            }
            throw new AggregatorOperationFailedException(Printf.format(Messages.getString("AggregationMatrix_UpdateErrorMsg"), matrix.getName(), e.getMessage()), e);  //$NON-NLS-1$
        } finally {
            matrix.getModel().startCalculation();
        }
        // Logged only when the update completes without an exception.
        Logger.getLogger(sLoggerName).log(Level.cDebug, "Total Update: " + (System.currentTimeMillis() - start) + "ms");  //$NON-NLS-1$//$NON-NLS-2$
    }
    
    /**
     * Updates the data of this QAggregationMatrix.
     */
    protected void updateData() {
        // Throws without permission; a matrix with no data item category writes no data.
        cCanUpdate.assertPermission(matrix, null);
        QDataItemCategory dataItemCat = getDataItemCategory();
        if (dataItemCat != null) {
            update(dataItemCat.getDataItems());
        }
    }

    /**
     * Updates the dimensions
     */
    @SuppressWarnings("deprecation")
    private void updateDimensions() {
        // Calls update on each quantized category of the matrix, in category order.
        cCanUpdate.assertPermission(matrix, null);
        for (QCategory cat : matrix.getCategories()) {
            QQuantizedCategory category = (QQuantizedCategory)cat.getInterface(QuantizedCategory.class);
            if (category != null) {
                category.update();
            }
        }
    }

    /**
     * Updates the given quantized category, if any, and then the data.
     * @param category 
     */
    public void updateDimension(final QQuantizedCategory category) {
        // Stops calculation, rebuilds the given category if there is one, then rewrites all data;
        // calculation is restarted even on failure.
        matrix.getModel().stopCalculation();
        try {
            if (category != null) {
                category.update();
            }
            updateData();
            setNeedsUpdate(false);
        } finally {
            matrix.getModel().startCalculation();
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings({"unchecked","rawtypes"})
    public void update(final List<QDataItem> dataItems) {
        // An empty list returns before the permission check and leaves the needs-update flag
        // unchanged.
        if (dataItems.size() == 0) {
            return;
        }
        cCanUpdate.assertPermission(matrix, null);
        // The first item's source is queried for all the given items.
        IAggregatedDataSource source = dataItems.get(0).getField().getField().getSource();
        // caches and quantizedCategories hold one entry per matrix category, with null for
        // non-quantized ones, because their index ct is used directly as a cell dimension when
        // rows are written.
        final List<Map<Object,Integer>> caches = CollectionUtilities.createArrayList();
        final List<QQuantizedCategory> quantizedCategories = CollectionUtilities.createArrayList();
        List<QuantizedField> quantizedFields = CollectionUtilities.createArrayList();
        List<SummarizedField> summarizedFields = CollectionUtilities.createArrayList();
        // Ranges added here are cells that must not be emptied after the query.
        List<XRange> manualRanges = CollectionUtilities.createArrayList();

        // rejigger Dimensions on axis - build manual ranges
        for (QCategory cat : matrix.getCategories()) {
            QQuantizedCategory quantizedCat = AdaptableUtilities.getInterface(cat, QQuantizedCategory.class);
            // find quantized dimensions
            if (quantizedCat != null) {
                Map<Object,Integer> cache = CollectionUtilities.createHashMap();
                caches.add(cache);
                // Marks the start of a run of items that have no quantized value.
                int skipIndex = -1;
                for (QItem item : quantizedCat.getCategory().getItems()) {
                    // first build list of manual ranges
                    Object value = item.get(Properties.cQuantizedItemValueProperty);
                    // Example: items 0 to 4 with values null, null, A, null, B give protected
                    // ranges [0,1] and [3,3] on this axis and the cache {A: 2, B: 4}.
                    if (value == null) {
                        if (skipIndex == -1) {
                            skipIndex = item.getItemIndex();
                        }
                        continue;
                    }
                    // placeholder items abort the update
                    if ("__TOO_MANY__".equals(value) || "__NONE__".equals(value)) { //$NON-NLS-1$ //$NON-NLS-2$
                        return;
                    }
                    if (skipIndex != -1) {
                        XRange.Mutable presetInAxisRange = matrix.getFullRange();
                        // quantizedCategories.size() equals this category's position, because its
                        // entry is added only after this loop.
                        presetInAxisRange.setRange(quantizedCategories.size(), skipIndex, item.getItemIndex() - 1);
                        manualRanges.add(presetInAxisRange);
                        skipIndex = -1;
                    }
                    // Keys are upper-cased for case-insensitive categories; query values get the
                    // same treatment when rows are written, so the two match.
                    if (!quantizedCat.isCaseSensitive() && (value instanceof String)) {
                        value = value.toString().toUpperCase();
                    }
                    cache.put(value, item.getItemIndex());
                }
                // A run that reaches the last item is closed here.
                if (skipIndex != -1) {
                    XRange.Mutable presetInAxisRange = matrix.getFullRange();
                    presetInAxisRange.setRange(quantizedCategories.size(), skipIndex, cat.getItemCount() - 1);
                    manualRanges.add(presetInAxisRange);
                    skipIndex = -1;
                }
                quantizedFields.add(quantizedCat.getQuantizedField());
                quantizedCategories.add(quantizedCat);
            } else {
                caches.add(null);
                quantizedCategories.add(null);
            }
        }
        // collect summarized fields
        for (QDataItem item : dataItems) {
            // Summarized fields follow the order of dataItems.
            summarizedFields.add(item.getField());
        }

        // query and build metrics
        final IProgressManager manager = ThreadProgressManager.getCurrent();
        manager.update(Printf.format(Messages.getString("AggregationMatrix_ProgressManagerMessage"), matrix.getName())); //$NON-NLS-1$

        // The axis of the data item category, along which each summarized value is placed.
        final int dataItemAxis = matrix.getAxisOf(getDataItemCategory().getCategory());
        AccessController.doPrivileged(new PrivilegedBlock() {
            @SuppressWarnings("synthetic-access")
            @Override
            protected void perform() {
                IQueryResults<ResultField> data;
                try {
                    // Cancellation is checked before the query starts; cancel and aggregator
                    // exceptions pass through, and other errors are wrapped.
                    manager.checkCanceled();
                    data = source.query(quantizedFields, summarizedFields, getQualifier());
                } catch (RuntimeException re) {
                    if (re instanceof OperationCanceledException || re instanceof AggregatorRuntimeException) {
                        throw re;
                    }
                    throw new AggregatorOperationFailedException(Printf.format(Messages.getString("AggregationMatrix_UpdateErrorMsg"), matrix.getName(), re.getMessage()), re);  //$NON-NLS-1$
                }
                try {
                    // data items not being updated are excluded from clearing
                    int skipIndex = -1;
                    manager.update(Messages.getString("AggregationMatrix_CompletingMessage")); //$NON-NLS-1$
                    manager.update(-1.0);
                    for (QItem item : getDataItemCategory().getCategory().getItems()) {
                        QDataItem aDataItem = AdaptableUtilities.getInterface(item, QDataItem.class);
                        // first build list of manual ranges
                        if (aDataItem == null || !dataItems.contains(aDataItem)) {
                            if (skipIndex == -1) {
                                skipIndex = item.getItemIndex();
                            }
                            continue;
                        }
                        if (skipIndex != -1) {
                            XRange.Mutable presetInAxisRange = matrix.getFullRange();
                            presetInAxisRange.setRange(dataItemAxis, skipIndex, item.getItemIndex() - 1);
                            manualRanges.add(presetInAxisRange);
                            skipIndex = -1;
                        }
                    }
                    if (skipIndex != -1) {
                        XRange.Mutable presetInAxisRange = matrix.getFullRange();
                        presetInAxisRange.setRange(dataItemAxis, skipIndex, getDataItemCategory().getCategory().getItemCount() - 1);
                        manualRanges.add(presetInAxisRange);
                    }
                    
                    // Only cells inside the full range minus all protected ranges may be emptied
                    // afterwards.
                    List<XRange> ranges = matrix.getFullRange().subtract(manualRanges);
                    matrix.getModel().stopCalculation();
                    try {
                        manager.startCanCancel();
                        matrix.setValues(new IValueSetter() {
                            public void setValues(QContext context) {
                                // One mutable coordinate is reused for every row and item.
                                XCoordinate.Mutable cell = XCoordinate.cFactory.createMutable(matrix.getArity());
                                XCoordinate matrixSize = matrix.getSize();
                                // Records, by linearized cell index, every cell written in this
                                // run.
                                XCompressedBitmap filledCells = XCompressedBitmap.cFactory.create(matrixSize.product());
                                // A negative row count turns off per-row progress and cancel
                                // checks.
                                int totalRows = data.getRowCount();
                                double progress = 0.0;
                                rows:
                                while (data.nextRow()) {
                                    if (totalRows >= 0) {
                                        manager.update(((double)progress)/totalRows);
                                        manager.checkCanceled();
                                        progress++;
                                    }
                                    // Each quantized axis maps the row's value to an item index
                                    // through its cache, and null values use a fixed key. A value
                                    // with no matching item is logged, and the whole row is
                                    // skipped.
                                    for (int ct = 0; ct < quantizedCategories.size(); ct++) {
                                        QQuantizedCategory cat = quantizedCategories.get(ct);
                                        if (cat != null) {
                                            Object value = data.getValue(cat.getQuantizedField());
                                            if (!cat.isCaseSensitive() && (value instanceof String)) {
                                                value = value.toString().toUpperCase();
                                            }
                                            Integer index = caches.get(ct).get(value != null ? value : "__NULL__"); //$NON-NLS-1$
                                            if (index == null) {
                                                Logger.getLogger(sLoggerName).log(Level.cSevere, "SKIPPING: " + value); //$NON-NLS-1$
                                                continue rows;
                                            }
                                            cell.setDimensionValue(ct, index);
                                        }
                                    }
                                    // Each data item writes into its own position on the data item
                                    // axis, with the quantized coordinates already set.
                                    for (int ct = 0; ct < dataItems.size(); ct++) {
                                        QDataItem dataItem = dataItems.get(ct);
                                        cell.setDimensionValue(dataItemAxis, dataItem.getItem().getItemIndex());
                                        Object value = data.getValue(dataItem.getField());
                                        // Numbers are stored as doubles, dates are converted from
                                        // epoch milliseconds, and other values are stored as
                                        // strings. A null writes nothing and leaves the cell
                                        // unmarked, so the clearing pass empties it.
                                        if (value instanceof Number) {
                                            context.setValue(cell, ((Number)value).doubleValue());
                                        } else if (value instanceof Date) {
                                            context.setValue(cell, SubxDateTime.convertMillisToSytalinDate(((Date)value).getTime()));
                                        } else if (value != null) {
                                            context.setValue(cell, value.toString());
                                        }
                                        if (value != null) {
                                            filledCells.set(cell.linearizedIndexIn(matrixSize));
                                        }
                                    }
                                }
                                // The second pass empties stale cells, reusing the progress
                                // counters.
                                progress = 0.0;
                                totalRows = matrixSize.product();
                                manager.update(Messages.getString("AggregationMatrix_ProgressMessage")); //$NON-NLS-1$
                                for (XRange range : ranges) {
                                    for (XCoordinate coord : range) {
                                        // clear linked cells that received no value from the query
                                        if ((progress++) % (totalRows / 100) == 0) {
                                            manager.update(progress / totalRows);
                                            manager.checkCanceled();
                                        }
                                        // Only cells that received no value in this run are
                                        // emptied, so a cell written by any row keeps its value.
                                        if (!filledCells.get(coord.linearizedIndexIn(matrixSize))) {
                                            context.setEmpty(coord);
                                        }
                                    }
                                }
                            }
                        });
                        // The needs-update flag is reset only when setValues returns normally.
                        manager.endCanCancel();
                        setNeedsUpdate(false);
                    } finally {
                        // Calculation is restarted and the query results disposed even on cancel
                        // or failure.
                        matrix.getModel().startCalculation();
                        data.dispose();
                    }
                } catch (RuntimeException re) {
                    // Here only cancellation passes through; every other runtime exception,
                    // aggregator exceptions included, is wrapped with the matrix name.
                    if (re instanceof OperationCanceledException) {
                        throw re;
                    }
                    throw new AggregatorOperationFailedException(Printf.format(Messages.getString("AggregationMatrix_UpdateErrorMsg"), matrix.getName(), re.getMessage()), re);  //$NON-NLS-1$
                }
            }

        });
    }

    /**
     * {@inheritDoc}
     */
    public boolean isAutoUpdate() {
        // An unset property counts as true.
        Boolean autoRefresh = (Boolean) matrix.get(cAutoRefreshProperty);
        return autoRefresh != null ? autoRefresh.booleanValue() : true;
    }

    /**
     * {@inheritDoc}
     */
    public void setAutoUpdate(boolean autoUpdate) {
        // Only a real change is stored. Turning auto update on runs a full update at once, which
        // may throw before listeners are told of the change.
        if (autoUpdate != isAutoUpdate()) {
            matrix.set(cAutoRefreshProperty, autoUpdate);
            if (autoUpdate) {
                update();
            }
            final Boolean newState = autoUpdate;
            for (QAggregationMatrix.Listener listener : getListenerArray(QAggregationMatrix.Listener.class)) {
                listener.autoUpdateDidChange(this, newState);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isUpdatable() {
        // Updatable needs a data source, at least one data item or quantized category, and update
        // permission.
        if (getDataSource() == null) {
            return false;
        }
        if (getDataItemCategory() == null && getQuantizedCategories().size() == 0) {
            return false;
        }
        if (!canUpdate()) {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean needsUpdate() {
        // An unset property counts as false.
        Boolean needsupdate = (Boolean) matrix.get(cNeedsUpdateProperty);
        return needsupdate != null ? needsupdate.booleanValue() : false;
    }

    /**
     *
     * @param needsupdate
     */
    private void setNeedsUpdate(boolean needsupdate) {
        // A matrix that cannot update never reports needing one, and listeners are called only
        // when the stored value actually changes.
        needsupdate = needsupdate && isUpdatable();
        if (needsupdate != needsUpdate()) {
            matrix.set(cNeedsUpdateProperty, needsupdate);
            final Boolean newValue = needsupdate;
            for (QAggregationMatrix.Listener listener : getListenerArray(QAggregationMatrix.Listener.class)) {
                listener.needsUpdateDidChange(this, newValue);
            }
        }
    }

    /**
     * Refreshes the data after a quantized category's field changed.
     * @param quantizedCat
     */
    public void quantizedFieldChanged(QuantizedCategory quantizedCat) {
        // Delegates to autoUpdateData, which refreshes every data item of the data item category.
        autoUpdateData();
    }

    /**
     * Registers for data source changes and initializes the auto refresh setting from the data source.
     */
    private void updateAutoUpdateStatus() {
        // Each call registers another weak wrapper of the data source listener on the current
        // source.
        if (getDataSource() != null) {
            getDataSource().addListener(WeakReferenceListener.create(datasourceListener));
        }
        // The default is set only while the property is unset, taking the source's fast-update
        // flag; an explicit setting is kept.
        if (matrix.get(cAutoRefreshProperty) == null && getDataSource() != null) {
            matrix.set(cAutoRefreshProperty, getDataSource().isFastUpdate());
        }
    }

    private void notifyIsUpdatableMayHaveChanged() {
        // Sends the notice without checking whether isUpdatable actually changed.
        for (QAggregationMatrix.Listener listener : getListenerArray(QAggregationMatrix.Listener.class)) {
            listener.isUpdatableMayHaveChanged(this);
        }
    }

    /**
     * Unlinks all categories from the data source and clears the qualifier.
     */
    public void unlink() {
        // Categories are unlinked first; setQualifier(null) then requires modify permission and,
        // if a qualifier was set, triggers an auto update.
        for (QQuantizedCategory category : getQuantizedCategories()) {
            category.unlink();
        }
        QDataItemCategory itemCat = getDataItemCategory();
        if (itemCat != null) {
            itemCat.unlink();
        }
        setQualifier(null);
        notifyIsUpdatableMayHaveChanged();
    }

    /**
     * {@inheritDoc}
     */
    public QQuantizedCategory getRowCategory() {
        // Returns the first quantized category whose field is its table's row field, or null.
        for (QQuantizedCategory cat : getQuantizedCategories()) {
            IAggregationField field = cat.getQuantizedField().getField();
            if (field == field.getTable().getRowField()) {
                return cat;
            }
        }
        return null;
    }

    /**
     * Runs the operation in its own nested transaction. A cancel rolls it back quietly,
     * any other failure rolls it back and is rethrown wrapped.
     */
    private void invokeInNestedTransaction(VoidOperation operation) {
        // The progress check after the operation turns a pending cancel into a rollback. A cancel
        // is suppressed and rolled back quietly, while any other Throwable, errors included, is
        // rolled back and wrapped.
        ITransaction transaction = TransactionManager.instance().begin();
        try {
            operation.perform();
            ThreadProgressManager.getCurrent().checkCanceled();
            TransactionManager.instance().commit(transaction);
        } catch (OperationCanceledException e) {
            ThreadProgressManager.getCurrent().suppressCancel();
            TransactionManager.instance().rollback(transaction);
        } catch (Throwable e) {
            TransactionManager.instance().rollback(transaction);
            throw new AggregatorRuntimeException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setDataSource(IAggregatedDataSource ds) {
        // Each category field not already from ds is replaced by a copy created in ds; fields
        // already from ds are left as they are.
        for (QCategory cat: matrix.getCategories()) {
            QQuantizedCategory quantized = AdaptableUtilities.getInterface(cat, QQuantizedCategory.class);
            if (quantized != null && quantized.getQuantizedField().getField().getSource() != ds) {
                quantized.setQuantizedField(quantized.getQuantizedField().createCopyIn(ds));
            }
            QDataItemCategory data = AdaptableUtilities.getInterface(cat, QDataItemCategory.class);
            if (data != null && data.hasDataItems()) {
                for (QDataItem di : data.getDataItems()) {
                    if (di.getField().getField().getSource() != ds) {
                        di.setField(di.getField().createCopyIn(ds));
                    }
                }
            }
        }
        // The clone from getQualifier is rewritten in place and stored, and storing it runs the
        // same validation as setQualifier.
        XQualifierTerm qualifier = getQualifier();
        if (qualifier != null) {
            visit(qualifier, ds);
            matrix.set(cQualifierTermProperty, qualifier);
        }
    }

    /**
     * Rebinds the fields referenced by the qualifier to the given data source.
     * @param qualifier 
     * @param ds
     */
    @SuppressWarnings("rawtypes")
    private void visit(XQualifierTerm qualifier, IAggregatedDataSource ds) {
        // Logical terms are walked recursively; in comparators, each field argument from another
        // source is replaced by one that ds resolves.
        if (qualifier instanceof XLogicalQualifierTerm) {
            for (XQualifierTerm arg : ((XLogicalQualifierTerm)qualifier).getTerms()) {
                visit(arg, ds);
            }
        } else if (qualifier instanceof XComparatorQualifierTerm) {
            XComparatorQualifierTerm qt = (XComparatorQualifierTerm)qualifier;
            for (int ct = 0; ct < qt.getArguments().size(); ct++) {
                XExpression exp = qt.getArguments().get(ct);
                // GroupedField is tested first, so a grouped argument keeps its quantizer when it
                // is rebound.
                if (exp instanceof XExpression.GroupedField) {
                    XExpression.GroupedField field = (XExpression.GroupedField)exp;
                    if (field.getField().getSource() != ds) {
                        XExpression newExp = XExpression.GroupedField.cFactory.create(ds.resolveField(field.getField()), 
                                ((XExpression.GroupedField)exp).getQuantizer());
                        qt.setArgument(ct, newExp);
                    }
                } else if (exp instanceof XExpression.Field) {
                    XExpression.Field field = (XExpression.Field)exp;
                    if (field.getField().getSource() != ds) {
                        XExpression newExp = XExpression.Field.cFactory.create(ds.resolveField(field.getField())); 
                        qt.setArgument(ct, newExp);
                    }
                }
            }
        }
        
    }

}
