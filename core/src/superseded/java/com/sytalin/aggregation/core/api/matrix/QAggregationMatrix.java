/*
 * Declares an aggregation built on an engine QMatrix: a data-item category, quantized categories
 * and a row category, filtered by a qualifier term and refreshed through update. Shared constants
 * define the auto-refresh property and two permissions scoped to QMatrix. As an INotifier it
 * reports changes in qualifier, needs-update, auto-update and updatability to Listener instances,
 * and unlink detaches it.
 */
package com.sytalin.aggregation.core.api.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.engine.api.QMatrix;
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.INotifier;
import com.subx.general.core.api.permission.XPermission;
import com.subx.general.core.api.property.XAnonymousProperty;

import java.util.List;

public interface QAggregationMatrix extends INotifier {
  /**
   * Boolean property keyed by a fully qualified id and shown to users as Auto Refresh.
   */
  public static final XAnonymousProperty<Boolean> cAutoRefreshProperty = XAnonymousProperty.cFactory
      .get("com.sytalin.aggregation.core.AggregationMatrixAutoRefresh",
          "Auto Refresh", Boolean.class, true, true);

  /**
   * Both permissions apply to a QMatrix and take no argument, hence Void; their names match
   * canUpdate and canModifyAggregation below.
   */
  public static final XPermission<QMatrix, Void> cCanUpdate = XPermission.cFactory
      .create(QMatrix.class, Void.class, "CanUpdateAggregation");

  public static final XPermission<QMatrix, Void> cCanModifyAggregation = XPermission.cFactory
      .create(QMatrix.class, Void.class, "CanModifyAggregation");

  /**
   * Each callback receives the matrix that fired it, so one listener can serve several matrices.
   */
  public interface Listener extends IListener {
    void qualifierTermDidChange(QAggregationMatrix aggregationMatrix,
        XQualifierTerm oldTerm, XQualifierTerm newTerm);

    void needsUpdateDidChange(QAggregationMatrix matrix, boolean needsUpdate);

    void autoUpdateDidChange(QAggregationMatrix matrix, boolean newValue);

    /**
     * Signals only that updatability may differ, so a listener must call isUpdatable itself to
     * learn the current value.
     */
    void isUpdatableMayHaveChanged(QAggregationMatrix aggregationMatrix);
  }

  /**
   * Every callback is empty, so a subclass overrides just the events it needs.
   */
  public class ListenerAdapter implements Listener {
    @Override
    public void qualifierTermDidChange(QAggregationMatrix aggregationMatrix,
        XQualifierTerm oldTerm, XQualifierTerm newTerm) {
    }

    @Override
    public void needsUpdateDidChange(QAggregationMatrix matrix,
        boolean needsUpdate) {
    }

    @Override
    public void isUpdatableMayHaveChanged(QAggregationMatrix aggregationMatrix) {
    }

    @Override
    public void autoUpdateDidChange(QAggregationMatrix matrix, boolean newValue) {
    }
  }

  public QMatrix getMatrix();

  public QDataItemCategory getDataItemCategory();

  public List<QQuantizedCategory> getQuantizedCategories();

  public boolean canModifyAggregation();

  // Methods related to the qualifier.

  public XQualifierTerm getQualifier();

  public void setQualifier(XQualifierTerm term);

  // Methods related to update.

  public boolean canUpdate();

  /**
   * needsUpdate and isAutoUpdate report the same states that listeners learn of through
   * needsUpdateDidChange and autoUpdateDidChange.
   */
  public void update();

  public void setAutoUpdate(boolean autoUpdate);

  public boolean isAutoUpdate();

  public boolean isUpdatable();

  public boolean needsUpdate();

  // ----- QAggregationMatrix methods -----

  public IAggregationTable getRootTable();

  public IAggregatedDataSource getDataSource();

  public boolean canAddField(IAggregationField field);

  public void unlink();

  public QQuantizedCategory getRowCategory();
}
