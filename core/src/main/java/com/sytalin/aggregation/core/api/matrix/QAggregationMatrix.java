package com.sytalin.aggregation.core.api.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.IHasSource;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.ValidationError;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.core.iapi.view.spreadsheet.QInternalFullProjection;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QNodeRange;
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.INotifier;
import com.subx.general.core.api.permission.XPermission;
import com.subx.general.core.api.property.XAnonymousProperty;
import com.subx.general.core.api.region.XCoordinate;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * A user matrix with the necessary categories to be directly connected to an external data source.
 */

public interface QAggregationMatrix extends IHasSource, IHasDataItems, INotifier {

    /**
     * Reads the aggregation side of a plain matrix through its interface lookup, so any matrix can
     * be asked for this view.
     */
    static QAggregationMatrix getAggregationMatrix(QMatrix matrix) {
        return matrix.getInterface(QAggregationMatrix.class);
    }

    /**
     * Keyed by a fully qualified name so this flag stays distinct from other anonymous properties
     * on the same matrix.
     */
    static final XAnonymousProperty<Boolean> cAutoRefreshProperty = XAnonymousProperty.cFactory.get(
            "com.sytalin.aggregation.core.AggregationMatrixAutoRefresh", "Auto Refresh", Boolean.class, true, true);

    /**
     * Checked against the matrix itself; it takes no extra argument, hence the Void type.
     */
    static final XPermission<QMatrix, Void> cCanUpdate = XPermission.cFactory.create(QMatrix.class, Void.class,
            "CanUpdateAggregation");

    // Whether or not the aggregation of the matrix can be modified
    static final XPermission<QMatrix, Void> cCanModifyAggregation = XPermission.cFactory.create(QMatrix.class,
            Void.class, "CanModifyAggregation");

    QMatrix getMatrix();

    /**
     * Get the category holding the data items of this matrix.
     */
    QDataItemCategory getDataItemCategory();

    List<QQuantizedCategory> getQuantizedCategories();

    List<QQuantizedCategory> getAllQuantizedCategories();

    boolean canModifyAggregation();

    XQualifierTerm getQualifier();

    void setQualifier(XQualifierTerm qualifier);

    void update();

    /**
     * Set whether matrix should auto refresh
     * 
     * @param isAutoUpdate
     */
    void setAutoUpdate(boolean isAutoUpdate);

    /**
     * is the matrix auto-updating
     * 
     * @return true if the matrix auto-updates
     */
    boolean isAutoUpdate();

    boolean canUpdate();

    boolean needsUpdate();

    IAggregationTable getRootTable();

    IAggregatedDataSource getDataSource();

    /**
     * Get the set of active data sources.
     * 
     * @return
     */
    Set<IAggregatedDataSource> getDataSources();

    boolean canAddField(IAggregationField field);

    void unlink();

    QQuantizedCategory getRowCategory();

    /**
     * 
     * This method does not assume that the source is directly connected to the matrix.
     * 
     * @param source
     * @return the validation errors of the source, empty on success
     */
    List<ValidationError> validateDataSource(IAggregatedDataSource source);

    /**
     * Listeners hear willSetDataSource with the new source, then didSetDataSource with both the
     * old and the new one.
     */
    void setDataSource(IAggregatedDataSource dataSource, boolean forceUpdate);

    void setDataSource(IAggregatedDataSource source);

    /**
     * Paired with endConfiguration; keep the two calls balanced around a batch of configuration
     * changes.
     */
    void beginConfiguration();

    void endConfiguration();

    /**
     * Return whether or not all rows of the data source are included in the result table.
     * 
     * @return
     */
    boolean isIncludeAllRows();

    boolean canIncludeAllRows();

    boolean isAutoIncludeAllRows();

    void setAutoIncludeAllRows(boolean isAutoFullyExpanded);

    QImportQueryConfiguration getConfiguration();

    /**
     * Like getConfiguration, but read through the given projection instead of the matrix's own
     * view.
     */
    QImportQueryConfiguration getConfigurationIn(QInternalFullProjection projection);

    String getUpdateProblem();

    boolean canAddCategory(QCategory category);

    boolean canReplaceCategory(QCategory alias, QCategory newCat);

    ImportOptions getImportOptions();

    /**
     * Call to set use of historic data dimension on or off
     * 
     * @param isTrue
     */
    void setUseHistoryCategory(boolean isTrue);

    QDataItemCategory createDataItemCategory(List<SummarizedField> dataItems);

    /**
     * Is the given coordinate for a data cell provided by the import part of the matrix?
     * 
     * @param coord
     * @return whether the coordinate lies in the import (constrained) data area
     */
    boolean isImportCell(XCoordinate coord);

    /**
     * does the matrix have range of data cells either enterable or contain data provided by an import
     * 
     * @param range
     * @return
     */
    boolean containsImportCells(QNodeRange range);

    /**
     * Whether the matrix has a valid import configuration.
     */
    boolean hasValidConfiguration();

    Date getLastUpdated();

    // Interface/Preference
    // -----------------------------------------------------------------------------------------------------
    interface Listener extends IListener {
        /**
         * Both the old and the new qualifier are passed, so a listener need not keep its own copy
         * to compare.
         */
        public default void qualifierTermDidChange(QAggregationMatrix sender, XQualifierTerm oldValue,
                XQualifierTerm newValue) {
        }

        /**
         * The state passed is the new value of needsUpdate.
         */
        public default void needsUpdateDidChange(QAggregationMatrix matrix, boolean state) {
        }

        public default void autoUpdateDidChange(QAggregationMatrix matrix, boolean isAutoUpdate) {
        }

        public default void includeAllRowsChanged(QAggregationMatrix matrix, boolean includeAllRows) {
        }

        /**
         * Carries no new value because the change is only possible; a listener has to call
         * canUpdate itself to learn the current answer.
         */
        public default void isUpdatableMayHaveChanged(QAggregationMatrix matrix) {
        }

        public default void useHistoryCategoryChanged(QAggregationMatrix aggregationMatrix, boolean isTrue) {
        }

        /**
         * Receives the same message that getUpdateProblem can report afterwards.
         */
        public default void updateProblemOccurred(QAggregationMatrix matrix, String errorMessage) {
        }

        public default void willSetDataSource(QAggregationMatrix matrix, IAggregatedDataSource newSource) {
        }

        public default void didSetDataSource(QAggregationMatrix matrix, IAggregatedDataSource oldSource,
                IAggregatedDataSource newSource) {
        }

        /**
         * Every callback has an empty default, so a listener overrides only the events it cares
         * about.
         */
        public default void matrixDidUpdate(QAggregationMatrix matrix) {
        }
    }

}
