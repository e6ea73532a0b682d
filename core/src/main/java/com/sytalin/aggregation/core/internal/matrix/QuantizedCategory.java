/*
 * Wraps an engine category so that its items and groups follow the distinct values of a quantized
 * field read from an aggregated data source. All lasting state is kept in properties: the
 * quantized field, the grouping list and the item-descriptor list sit on the category, and each
 * matrix holds a map of secondary fields. Any wrapper built over the same category therefore sees
 * the same state, and equality goes by the category. The update path runs beginUpdate, fetches
 * values (the primary field unioned with each secondary field), reconciles groups and items,
 * removes what is left over, and then runs endUpdate. The items valued "__NONE__", "__TOO_MANY__"
 * and "__ALL__" stand for an empty result, an over-limit result and an auto-summarized total.
 */
package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.api.AggregatorOperationFailedException;
import com.sytalin.aggregation.core.api.AggregatorRuntimeException;
import com.sytalin.aggregation.core.api.AggregatorTooManyRowsException;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.PrimaryKey;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.QuantizedValues;
import com.sytalin.aggregation.core.api.QueryField;
import com.sytalin.aggregation.core.api.Sorter;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.XDataNavPreferences;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategoryConfiguration;
import com.sytalin.aggregation.core.api.matrix.UpdateBehavior;
import com.sytalin.aggregation.core.api.qualifier.XLogicalQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.iapi.AggregationUtils;
import com.sytalin.aggregation.core.iapi.matrix.QInternalQuantizedCategory;
import com.sytalin.core.iapi.QInternalModelDocument;
import com.sytalin.core.iapi.view.spreadsheet.QInternalFullProjection;
import com.sytalin.core.internal.view.spreadsheet.ProjectionAxisAbstract;
import com.sytalin.datalink.core.iapi.sink.datatable.DataTableKeys;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QGroup;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QNode;
import com.sytalin.engine.api.QParentNode;
import com.sytalin.engine.iapi.QInternalCategory;
import com.sytalin.engine.iapi.QInternalGroup;
import com.sytalin.engine.iapi.QInternalItem;
import com.sytalin.engine.iapi.QInternalNode;
import com.sytalin.engine.iapi.QInternalParentNode;
import com.sytalin.engine.iapi.time.TimeCategoryConfiguration;
import com.subx.document.core.iapi.UserDelegateMessageType;
import com.subx.general.core.api.OperationCanceledException;
import com.subx.general.core.api.TimingHarness;
import com.subx.general.core.api.adaptable.IAdapter;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.api.permission.PermissionException;
import com.subx.general.core.api.progress.TaskProgress;
import com.subx.general.core.api.progress.ThreadProgressManager;
import com.subx.general.core.iapi.audit.AuditRecordBus;
import com.subx.general.core.iapi.audit.SuppressRecordChange;
import com.subx.general.core.iapi.change.ChangeList;
import com.subx.general.core.iapi.change.ChangeMap;
import com.subx.general.core.iapi.change.SingletonAfterChange;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.logging.StaticLoggerFactory;
import com.subx.general.core.iapi.role.CurrentSession;
import com.subx.general.core.iapi.util.ExceptionUtilities;
import com.subx.general.core.iapi.util.ObjectUtilities;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.qualifier.LogicalOperator;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Apart from the wrapped category, the instance keeps only caseSensitive from the last fetch and
 * the progress counters, so any number of wrappers can exist for one category.
 */
public class QuantizedCategory implements QInternalQuantizedCategory {

  private static final Logger logger = StaticLoggerFactory.getLogger(QuantizedCategory.class);

  /**
   * Builds a new engine category for a field: it is named after the field label, it gets one
   * placeholder item whose value is "__NONE__", and the field is stored as the category state.
   */
  public static class Factory implements QQuantizedCategory.Factory {

    @Override
    public QQuantizedCategory create(QuantizedField field) {
      QInternalCategory category = QInternalCategory.getFactory().create();
      // The naming, placeholder and state steps are bracketed by begin/endSuppressSubRecords on
      // the audit bus.
      AuditRecordBus.instance().beginSuppressSubRecords();
      category.setName(field.getLabel());

      final QInternalItem item = category.createChildItem();
      // Because the placeholder carries the "__NONE__" marker, the first update can reuse it as
      // the empty-result item or drop it as a leftover marker.
      item.set(Properties.cQuantizedItemValueProperty, "__NONE__");

      item.forceName(Messages.getString("QuantizedCategory_NeedsUpdate"));
      // The state property is what Adapter and getQuantizedField look for, so it must be set
      // before the category is wrapped.
      category.set(Properties.cQuantizedCategoryStateProperty, field);
      AuditRecordBus.instance().endSuppressSubRecords();

      // Fields backed by an IAggregationRowField get the AllRowsCategory variant instead of the
      // base class.
      if (field.getField() instanceof IAggregationRowField)
        return new AllRowsCategory(category);

      return new QuantizedCategory(category);
    }
  }

  /**
   * Recognizes engine categories that carry the quantized state property and wraps them on
   * request; each adapt call builds a fresh wrapper.
   */
  public static class Adapter implements IAdapter {
    /**
     * Returns the category only when the object is a QInternalCategory whose quantized state
     * property is non-null, and null otherwise.
     */
    private QInternalCategory getCategory(Object object) {
      final QInternalCategory qCat;
      if (object instanceof QInternalCategory) {
        qCat = (QInternalCategory) object;
      } else
        return null;

      if (qCat.get(Properties.cQuantizedCategoryStateProperty) != null)
        return qCat;

      return null;
    }

    /**
     * Answers only requests for QuantizedCategory or one of its supertypes; any other class, any
     * non-category object, and any category without state all give null.
     */
    @Override
    public <T> T adapt(Object object, Class<T> clazz) {
      QInternalCategory category;
      if (clazz.isAssignableFrom(QuantizedCategory.class)) {
        category = null;
        if (object instanceof QInternalCategory) {
          category = (QInternalCategory) object;
          final QuantizedField qf = category.get(Properties.cQuantizedCategoryStateProperty);
          if (qf != null) {
            if (qf.getField() instanceof IAggregationRowField)
              return clazz.cast(new AllRowsCategory(category));
            return clazz.cast(new QuantizedCategory(category));
          } else {
            return null;
          }
        }
      }
      return null;
    }

    @Override
    public Set<Class<?>> getAllInterfaces(Object object) {
      if (getCategory(object) != null)
        return Collections.singleton(QQuantizedCategory.class);

      return Collections.emptySet();
    }
  }

  /**
   * Per-thread flag that beginUpdate sets and endUpdate clears; updateForDataSourceChange and the
   * error path of update also reset it. The listener reads it so that renames and group removals
   * made by this code are not taken as user edits.
   */
  private static ThreadLocal<Boolean> updating = ThreadLocal.withInitial(() -> false);

  /**
   * One static listener is shared by every category; the constructor registers it on the wrapped
   * category.
   */
  protected static QCategory.Listener categoryListener = new QCategory.ListenerAdapter() {
    @Override
    public void categoryNodeDidRename(QCategory sender, QNode node, String oldName, String newName) {
      // A rename outside an update, on a category that belongs to a model, marks the node so that
      // later updates skip forceName on it.
      if (!updating.get() && 
          sender.getModel()!=null) {
        node.set(Properties.cNodeNameChanged, true);
      }
    }

    @Override
    public void categoryItemDescriptorWillRemove(QCategory sender, String descriptor) {
      // When a descriptor is removed, the matching descriptor field is dropped from the list by
      // label. This handler does not check the updating flag.
      QQuantizedCategory cat = sender.getInterface(QQuantizedCategory.class);
      if (cat != null) {
        SummarizedField field = cat.getFieldForItemDescriptor(descriptor);
        if (field != null) {
          ((QuantizedCategory) cat).getItemDescriptorFields().remove(field);
        }
      }
    }

    @Override
    public void categoryGroupWillRemove(QCategory sender, QGroup group) {
      // The grouping is forgotten only when no other group in the category still uses that field,
      // so removing one of several groups on a level keeps the level.
      QuantizedCategory cat = sender.getInterface(QuantizedCategory.class);
      if (!updating.get() && cat != null) {
        QuantizedField field = cat.getFieldForGroup(group);
        if (field != null && cat.noOtherGroupingsRemain(cat.getCategory(), group, field)) {
          cat.getGroupings().remove(field);
        }
      }
    }
  };

  /**
   * Progress counters shared by updateItems and removeExistingItems: uCount counts the values
   * processed and uTotalCount is the divisor, reported every 1000 values.
   */
  private transient double uTotalCount = 100;
  private transient int uCount = 0;

  QInternalCategory category;
  private boolean caseSensitive;

  /**
   * Legacy key cleanup runs first, and only then is the listener attached.
   */
  protected QuantizedCategory(QInternalCategory category) {
    this.category = category;
    checkForLegacyKeys();
    category.addListener(categoryListener);
  }

  /**
   * When the quantized field itself is a primary key, any primary-key-column properties left on
   * the category are cleared.
   */
  private void checkForLegacyKeys() {
    QCategory qCat = getCategory();
    if (qCat.get(DataTableKeys.cPrimaryKeyColumnsProperty) != null &&
        getQuantizedField()!=null &&
        getQuantizedField().getField().isPrimaryKey()) {
      DataTableKeys.clearPrimaryKeyProperties(qCat, false);
    }
  }

  @Override
  public QInternalCategory getCategory() {
    return category;
  }

  @Override
  public QuantizedField getQuantizedField() {
    return category.get(Properties.cQuantizedCategoryStateProperty);
  }

  @Override
  public IAggregatedDataSource getDataSource() {
    // Gives null when no quantized field is stored.
    return getQuantizedField() != null ? getQuantizedField().getField().getSource() : null;
  }

  @Override
  public boolean isDataImportCategoryInMatrix(QAggregationMatrix matrix) {
    // True when the matrix can see a field for this category, either because it shares the primary
    // source or through a secondary mapping.
    return getQuantizedField(matrix)!=null;
  }

  /**
   * Returns the matrix's map from category to secondary field, or null when the matrix has none. A
   * map that is not a ChangeMap is replaced by a ChangeMap copy stored back on the matrix, so
   * later put and remove calls go through the change-tracked map.
   */
  @SuppressWarnings("unchecked")
  protected Map<QCategory, IAggregationField> getSecondaryFields(QMatrix matrix) {
    Map<QCategory, IAggregationField> fields = matrix
        .get(Properties.SECONDARY_FIELDS_PROPERTY);
    if (fields != null && !(fields instanceof ChangeMap)) {
      fields = ChangeMap.createCopy(fields);
      matrix.set(Properties.SECONDARY_FIELDS_PROPERTY, fields);
    }
    return fields;
  }

  public void addSecondaryField(QMatrix matrix, IAggregationField field) {

    // The map is created lazily, and only the first field registered for this category is kept; a
    // later call for the same matrix leaves the existing mapping alone.
    Map<QCategory, IAggregationField> fields = getSecondaryFields(matrix);
    if (fields == null) {
      fields = ChangeMap.create();
      matrix.set(Properties.SECONDARY_FIELDS_PROPERTY, fields);
    }
    if (!fields.containsKey(category)) {
      fields.put(category, field);
    }
    category.set(Properties.cQuantizedCategoryStateProperty, getQuantizedField());

  }

  @Override
  public QuantizedField getQuantizedField(QAggregationMatrix aggMatrix) {
    QuantizedField quantizedField = getQuantizedField();
    if (aggMatrix.getDataSource() == getDataSource())
      return quantizedField;

    final Map<QCategory, IAggregationField> fields = getSecondaryFields(aggMatrix.getMatrix());
    if (fields != null && fields.containsKey(category)) {
      IAggregationField field = fields.get(category);
      return AggregationUtils.mapQuantizedField(quantizedField, field).orElse(null);
    }
    return null;
  }

  @Override
  public List<QuantizedField> getSecondaryQuantizedFields() {
    final List<QuantizedField> fields = new ArrayList<>();
    QuantizedField baseField = getQuantizedField();
    for (QMatrix matrix : category.getMatrices()) {
      final Map<QCategory, IAggregationField> map = getSecondaryFields(matrix);
      if (map != null) {
        final IAggregationField field = map.get(category);
        if (field != null)
          AggregationUtils.mapQuantizedField(baseField, field)
              .filter(qf -> !fields.contains(qf))
              .ifPresent(fields::add);
      }
    }
    return fields;
  }

  @Override
  public List<QuantizedField> getAllQuantizedFields() {
    final List<QuantizedField> fields = new ArrayList<>();
    fields.add(getQuantizedField());
    fields.addAll(getSecondaryQuantizedFields());
    return fields;
  }

  /**
   * Removes this category's mapping from the matrix and drops the whole property once the map is
   * empty, so getSecondaryFields returns null again. Returns whether a mapping existed.
   */
  public boolean removeSecondaryField(QAggregationMatrix aggMatrix) {
    Map<QCategory, IAggregationField> fields = getSecondaryFields(aggMatrix.getMatrix());
    if (fields != null) {
      final IAggregationField result = fields.remove(category);
      if (fields.isEmpty())
        aggMatrix.getMatrix().set(Properties.SECONDARY_FIELDS_PROPERTY, null);

      category.set(Properties.cQuantizedCategoryStateProperty, getQuantizedField());
      return result != null;
    }
    return false;
  }

  @Override
  public boolean canSetQuantizedField() {
    return canModifyAggregation();
  }

  @Override
  public boolean canAutoSummarize() {
    // Auto-summarize is refused once import groupings exist, which matches the check in
    // setQuantizedField.
    return canSetQuantizedField() && getGroupings().isEmpty() && getQuantizedField().canAutoSummarize();
  }

  @Override
  public boolean canSetReadOnly() {
    return canModifyAggregation();
  }

  protected boolean canModifyAggregation() {
    // allMatch on an empty stream is true, so a category that sits in no aggregation matrix of its
    // source counts as modifiable.
    return getAggregationMatrices().allMatch(QAggregationMatrix::canModifyAggregation);
  }

  @Override
  public void setQuantizedField(QuantizedField field, boolean update) {
    // Passing null clears the state without any permission check and without an update.
    if (field == null) {
      category.set(Properties.cQuantizedCategoryStateProperty, null);
    } else {
      if (!canSetQuantizedField()) {
        throw new PermissionException(
            MessageFormat.format(Messages.getString("QuantizedCategory_PermissionDeniedMsg"), category));
      }

      if (field.isAutoSummarize() && !getGroupings().isEmpty())
        throw new PermissionException("Cannot AutoSummarize a category with import groups");

      final QuantizedField oldField = category.get(Properties.cQuantizedCategoryStateProperty);
      // The quantizer comparison is taken before the old field is overwritten. Example: when the
      // quantizer changes, update receives singleton(field), the items level is reset in forced
      // order, and the old items are rebuilt. Otherwise a plain update reorders only when the sort
      // differs.
      final boolean quantizerChanged = (oldField != null && !oldField.getQuantizer().equals(field.getQuantizer()));
      category.set(Properties.cQuantizedCategoryStateProperty, field);
      // The category takes the field label unless the user renamed it.
      if (category.get(Properties.cNodeNameChanged) == null)
        category.forceName(field.getLabel());
      if (update) {
        if (quantizerChanged)
          update(Collections.singleton(field));
        else
          update();

        // The matrices notified are chosen by the new field's source, which may differ from the
        // previous source.
        getAggregationMatrices(field.getField().getSource()).forEach(m -> m.quantizedFieldChanged(this));
      }
    }
  }

  @Override
  public boolean isCaseSensitive() {
    return caseSensitive;
  }

  @Override
  public QuantizedField getFieldForGroup(QNode group) {
    IAggregationField field = group.get(Properties.GROUPING_FIELD_PROPERTY);
    return getGroupings().stream()
        .filter(gf -> gf.getField().equals(field))
        .findAny()
        .orElse(null);
  }

  @Override
  public SummarizedField getFieldForItemDescriptor(String descriptor) {
    return getItemDescriptorFields().stream()
        .filter(id -> id.getLabel().equals(descriptor))
        .findAny()
        .orElse(null);
  }

  @Override
  public boolean canUpdate() {
    // As with canModifyAggregation, a category outside any aggregation matrix of its source may
    // update.
    return getAggregationMatrices().allMatch(QAggregationMatrix::canUpdate);
  }

  @Override
  public void update() {
    update(Collections.emptySet());
  }

  protected Stream<AggregationMatrix> getAggregationMatrices() {
    return getAggregationMatrices(getDataSource());
  }

  @SuppressWarnings("unchecked")
  protected Stream<AggregationMatrix> getAggregationMatrices(IAggregatedDataSource dataSource) {
    return category.getMatrices().stream()
        .map(m -> m.getInterface(AggregationMatrix.class))
        .filter(Objects::nonNull)
        .filter(a -> a.getSource() == dataSource);
  }

  /**
   * A deferred full update is posted only when some matrix wants automatic updates, but the data
   * refresh is always scheduled.
   */
  protected void autoUpdate() {
    if (getAggregationMatrices().anyMatch(AggregationMatrix::shouldAutoUpdate)) {

      SingletonAfterChange.post(this::update, false, category);

    }
    autoUpdateData();
  }

  protected void autoUpdateData() {
    getAggregationMatrices()
        .forEach(AggregationMatrix::autoUpdateDataAtEndOfTransaction);
  }

  /**
   * The order matters: the audit entry and progress come first, then record suppression, then the
   * model stops calculating, then every matrix enters batch update, and the flag is set last.
   * endUpdate and the catch block in update undo these steps.
   */
  protected void beginUpdate() {
    AuditRecordBus.instance().setUseTransactionAsRootRecord(true);
    AuditRecordBus.instance().postAuditEvent(
        MessageFormat.format(Messages.getString("QuantizedCategory.UpdateAuditEntry"), getCategory().getName()));
    ThreadProgressManager.getCurrent().update(
        MessageFormat.format(Messages.getString("QuantizedCategory_UpdatingMessage"), category.getName()));
    ThreadProgressManager.getCurrent().startCanCancel();
    SuppressRecordChange.postSuppressSubRecordChange();
    if (category.getModel() != null) {
      category.getModel().stopCalculation();
    }
    category.getMatrices().stream().forEach(m -> m.beginBatchUpdate(false));
    updating.set(true);
  }

  @Override
  public boolean shouldUpdate() {
    // With secondary fields present an update is always run; otherwise the interface default
    // decides.
    return getSecondaryQuantizedFields().isEmpty() ? QInternalQuantizedCategory.super.shouldUpdate() : true;
  }

  /**
   * forceOrder names the fields whose level must be laid out in result order no matter what
   * sortChanged reports. When it contains the primary field, the items level is also rebuilt.
   */
  protected void update(Set<QuantizedField> forceOrder) {
    if (!canUpdate()) {
      throw new PermissionException(
          MessageFormat.format(Messages.getString("QuantizedCategory_UpdatePermissionDeniedMsg"), category.getName()));
    }
    if (shouldUpdate()) {
      logger.debug("Updating Category " + category.getName());
      final String updateDescription = "Update Category";
      final String getDataDescription = "Get quantized data";
      final String updateItemsDescription = "Update Items";

      TimingHarness.enter(updateDescription, "DataImportUpdate");
      beginUpdate();
      try {
        // The whole reconciliation runs without session checks, and inside the time
        // configuration's modifyInPlace when the category is a time category.
        bypassTimelineModificationRestrictions(
            () -> CurrentSession.performInsecurely((VoidOperation) () -> {

              TaskProgress.update(Messages.getString("QuantizedCategory.FetchingData"), -1.0);

              final QuantizedField field = getQuantizedField();
              field.resolve(getDataSource());
              QuantizedValues results;

              // True only when every matrix is set to REMOVE_ITEMS, and also when the category has
              // no matrix of its source.
              boolean removeExisting = isRemoveItemsInUpdate();

              // Items are gathered for removal, so those inside grouping groups are included and
              // the primary-key fallback is not applied.
              final Map<Object, QInternalItem> existingItems = gatherExistingItems(category, true);

              boolean tooMany;

              try {
                TimingHarness.enter(getDataDescription, "DataImportUpdate");
                ThreadProgressManager.getCurrent().checkCanceled();
                int maxItems = XDataNavPreferences.getPreferences().getUniqueItemsLimit();

                // Both the primary fetch and the secondary fetches run under doPrivileged with the
                // preference's unique-item limit.
                results = AccessController.doPrivileged((PrivilegedAction<QuantizedValues>) () -> gatherResults(maxItems));

                caseSensitive = results.isCaseSensitive();
                tooMany = false;
                TimingHarness.exit(getDataDescription, "DataImportUpdate");
              } catch (OperationCanceledException oce) {
                // A cancellation cleans up the timing harness and passes up to the outer catch,
                // which tears down and rethrows it.
                TimingHarness.clean("DataImportUpdate");
                throw oce;
              } catch (AggregatorTooManyRowsException e1) {
                // Over the limit, results becomes null and tooMany is set. The user is warned only
                // when items are kept and the category shows real items with no marker, because in
                // that case no "__TOO_MANY__" item will be created below to signal the cut.
                TimingHarness.exit(getDataDescription, "DataImportUpdate");
                results = null;
                tooMany = true;
                if (!removeExisting && !existingItems.isEmpty() && !existingItems.containsKey("__TOO_MANY__")
                    && !existingItems.containsKey("__NONE__")) {

                  QInternalModelDocument.alertUser(category.getModel(), e1.getMessage(),
                      Messages.getString("QuantizedCategory.TooManyTitle"),
                      UserDelegateMessageType.Warning);
                }

              }

              TimingHarness.enter(updateItemsDescription, "DataImportUpdate");
              QInternalItem bogusItem = null;
              // This is the reset path for a changed quantizer. With more than one existing item,
              // a blank item is put at index 0 so the category never becomes empty while old items
              // are removed. With only one item, that item serves as the placeholder.
              if (forceOrder.contains(field)) {
                TaskProgress.update(Messages.getString("QuantizedCategory.RemovingProgress"), 0.0);
                if (existingItems.size() > 1) {
                  bogusItem = QInternalItem.createItem();
                  category.addChildNodes(0, Collections.singletonList(bogusItem));

                  // When items are kept and the result is flat or over the limit, the removal set
                  // is narrowed to items whose values reappear in the results, since those will be
                  // recreated in the new order. Stale items stay, and with no usable results
                  // nothing is removed.
                  if (!isRemoveItemsInUpdate() && (tooMany || !results.isGrouped())) {
                    if (!tooMany && !results.isEmpty()) {
                      existingItems.keySet().retainAll(results.getValues());
                    } else {
                      existingItems.clear();
                    }
                  }

                  removeExistingItems(existingItems.values(), true);
                } else {
                  bogusItem = existingItems.values().iterator().next();
                }
                // Clearing the map makes every value below count as new and leaves remainingItems
                // empty.
                existingItems.clear();
              }

              TaskProgress.update(Messages.getString("QuantizedCategory.UpdatingProgress"), 0.0);
              // This set holds the items not yet matched; updateItems removes each item it reuses,
              // and what is left at the end is handed to removeExistingItems.
              final Collection<QInternalItem> remainingItems = new HashSet<>(existingItems.values());

              if (tooMany) {
                // Any existing over-limit marker is reused. A marker is created only under
                // REMOVE_ITEMS or when the category showed "__NONE__". Example: a new category
                // with its "__NONE__" placeholder hits the limit, so a "__TOO_MANY__" item is
                // added, and the placeholder, still in remainingItems, is removed as a marker at
                // the end.
                QInternalItem item = existingItems.remove("__TOO_MANY__");
                if (item != null)
                  remainingItems.remove(item);

                if (removeExisting || existingItems.containsKey("__NONE__")) {
                  if (item == null) {
                    item = category.createChildItem();
                    item.set(Properties.cQuantizedItemValueProperty, "__TOO_MANY__");
                  }
                  String message = Messages.getString("QuantizedCategory.TooManyItemName");
                  item.forceName(message);
                }

              } else if (results.isEmpty()) {
                // This mirrors the over-limit case: a "__NONE__" item is reused, or it is created
                // when items are being removed or an over-limit marker is present.
                QInternalItem item = existingItems.remove("__NONE__");
                if (item != null)
                  remainingItems.remove(item);

                if (removeExisting || existingItems.containsKey("__TOO_MANY__")) {

                  if (item == null) {
                    item = category.createChildItem();
                    item.set(Properties.cQuantizedItemValueProperty, "__NONE__");
                  }

                  item.forceName(Messages.getString("QuantizedCategory_NoMatchesMessage"));
                }

              } else {
                // The count restarts for each update, and uTotalCount is the size of the result
                // used as the progress divisor.
                uCount = 0;
                if (results.isGrouped()) {
                  uTotalCount = results.size();
                  // The outermost level starts at depth 0, inserted from index 0 of the category.
                  updateGroups(category, 0, 0, results.getGroupedValues(), false, forceOrder, remainingItems);
                } else {
                  uTotalCount = results.size();
                  updateItems(category, 0, results.getValues(), false, forceOrder, remainingItems);
                }

                // An existing "__ALL__" item is kept. If there is none, a new one is appended at
                // the end of the category.
                if (field.isAutoSummarize()) {
                  final QInternalItem item = existingItems.remove("__ALL__");
                  if (item != null)
                    remainingItems.remove(item);
                  else {
                    QInternalItem allItem = category.createChildItem();
                    allItem.forceName(Messages.getString("QuantizedCategory_AllName"));
                    allItem.set(Properties.cQuantizedItemValueProperty, "__ALL__");
                  }
                }
              }

              // The placeholder is dropped only if its parent now has other children. Otherwise
              // the unmatched items are removed and a lone placeholder stays, so the category
              // keeps at least one item.
              if (bogusItem != null && bogusItem.getParent() != null && bogusItem.getParent().getChildCount() > 1) {
                bogusItem.getParent().removeChildNode(bogusItem);
              } else {
                TaskProgress.update(Messages.getString("QuantizedCategory.RemovingProgress"), 0.0);
                removeExistingItems(remainingItems, false);
              }

              // Descriptor values are refreshed only after a successful fetch. The tentative
              // values are cleared first, so getNodeValue stops falling back to them.
              if (results != null) {
                clearPotentialRendezvousProperty();
                updateItemDescriptors(results.getDescriptorValues());
              }
            }));
        TimingHarness.exit(updateItemsDescription, "DataImportUpdate");
        // endUpdate runs only on success. The catch below repeats its teardown, and the end of
        // record suppression happens inside handleError, which always rethrows.
        endUpdate();
        TimingHarness.exit(updateDescription, "DataImportUpdate");
      } catch (RuntimeException e) {
        TimingHarness.clean("DataImportUpdate");
        ThreadProgressManager.getCurrent().endCanCancel();
        category.getMatrices().stream().forEach(m -> m.endBatchUpdate(false));
        if (category.getModel() != null) {
          category.getModel().startCalculation();
        }
        updating.set(false);
        handleError(e);
      }
    }
  }

  /**
   * The primary field is fetched with the groupings and item descriptors. Each secondary field is
   * fetched flat, with no groupings or descriptors, under its own source's qualifier, and then
   * merged into the primary result using the primary quantizer's sort.
   */
  public QuantizedValues gatherResults(int maxItems) {
    final QuantizedField field = getQuantizedField();
    final IAggregatedDataSource dataSource = field.getField().getSource();
    final XQualifierTerm finalQualifier = produceQualifier(dataSource);
    final QuantizedValues results = dataSource.getGroupedValues(field, getGroupings(), getItemDescriptorFields(),
        finalQualifier, maxItems);
    for (QuantizedField qf : getSecondaryQuantizedFields()) {
      final IAggregatedDataSource fDataSource = qf.getField().getSource();
      final XQualifierTerm fQualifier = produceQualifier(fDataSource);
      final QuantizedValues results2 = fDataSource.getGroupedValues(qf, Collections.emptyList(), Collections.emptyList(),
          fQualifier, maxItems);
      results.union(results2, field.getQuantizer().getSort());
    }
    return results;
  }

  /**
   * Grouped results are compared level by level from the category, and flat results are compared
   * against the category's items.
   */
  protected boolean sortChanged(QuantizedValues newValues) {
    if (newValues.isGrouped())
      return sortChanged(category, newValues.getGroupedValues(), 0);
    else
      return sortChanged(category.getItems(), newValues.getValues(), getQuantizedField());
  }

  /**
   * Uses the grouping at index level, or the quantized field once level equals the grouping count,
   * to test the order of this node's children. It then recurses into each existing child group
   * whose stored value matches a result key.
   */
  protected boolean sortChanged(final QInternalParentNode node, final Map<Object, ?> map, final int level) {
    final List<QuantizedField> levels = getGroupings();
    final QuantizedField field = level == levels.size() ? getQuantizedField() : levels.get(level);

    if (sortChanged(node.getChildren(), map.keySet(), field))
      return true;

    for (Map.Entry<Object, ?> entry : map.entrySet()) {
      final Optional<QInternalParentNode> existingChild = CollectionUtilities
          .restrict(node.getChildren(), QInternalParentNode.class)
          .filter(child -> Objects.equals(child.get(Properties.QUANTIZED_GROUP_VALUE_PROPERTY), entry.getKey())).findFirst();

      // A nested map descends one level further, and a list compares the group's items with the
      // quantized field's sort. A key with no existing group adds nothing.
      if (existingChild.map(child -> entry.getValue() instanceof Map
          ? sortChanged(child, ObjectUtilities.cast(entry.getValue()), level + 1)
          : sortChanged(child.getChildren(), ObjectUtilities.cast(entry.getValue()), getQuantizedField()))
          .orElse(false)) {
        return true;
      }
    }

    return false;
  }

  protected boolean sortChanged(final List<? extends QInternalNode> nodes, Collection<?> newValues,
      QuantizedField field) {

    // Node values come from getNodeValue, so groups are compared by group value and items by their
    // stored or tentative value.
    return Sorter.sortChanged(() -> nodes.stream().map(this::getNodeValue), newValues,
        field.getQuantizer().getSort());
  }

  protected void endUpdate() {
    ThreadProgressManager.getCurrent().endCanCancel();
    category.getMatrices().stream().forEach(m -> m.endBatchUpdate(false));
    if (category.getModel() != null) {
      category.getModel().startCalculation();
    }
    SuppressRecordChange.postEndSuppressSubRecordChange();
    updating.set(false);
  }

  /**
   * Cancellation found anywhere in the cause chain is rethrown unwrapped. Aggregator runtime
   * exceptions pass through unchanged, and anything else is wrapped with the category name and the
   * original message.
   */
  protected void handleError(RuntimeException e) {
    SuppressRecordChange.postEndSuppressSubRecordChange();
    final Throwable t = ExceptionUtilities.getRootCause(e);
    if (t instanceof OperationCanceledException)
      throw (OperationCanceledException) t;
    else if (e instanceof AggregatorRuntimeException)
      throw e;
    else
      throw new AggregatorOperationFailedException(
          MessageFormat.format(Messages.getString("QuantizedCategory_ErrorMsg"), category.getName(), e.getMessage()),
          e);
  }

  /**
   * Merges the qualifiers of the matrices on one source. With none the result is null, and with
   * one or all equivalent the first is used. Differing trees are ORed, with duplicates skipped.
   * Example: q1, q2 and a q3 equivalent to q1 give OR(q1, q2). Every matrix visited has
   * beginUpdate called, even one without a valid qualifier.
   */
  protected XQualifierTerm produceQualifier(final IAggregatedDataSource dataSource) {
    XQualifierTerm qualifier = null;
    XLogicalQualifierTerm logicalRoot = null;
    for (AggregationMatrix aggregation : getAggregationMatrices(dataSource).collect(Collectors.toList())) {
      aggregation.beginUpdate();
      XQualifierTerm q = aggregation.getQualifier();
      if (q != null && q.isValid()) {
        if (qualifier == null)
          qualifier = q;
        else if (logicalRoot != null) {
          boolean found = false;
          for (XQualifierTerm term : logicalRoot.getTerms())
            found = found || term.isEquivalentTree(q);
          if (!found) {
            logicalRoot.addTerm(q);
          }
        } else {
          if (!qualifier.isEquivalentTree(q)) {
            logicalRoot = XLogicalQualifierTerm.cFactory.create();
            logicalRoot.setOperator(LogicalOperator.OR);
            logicalRoot.addTerm(qualifier);
            logicalRoot.addTerm(q);
            qualifier = logicalRoot;
          }
        }
      }
    }
    return qualifier;
  }

  /**
   * Reconciles one grouping level under parent and returns the index just past the last node
   * placed. Depth counts from the end of the grouping list. Example: with groupings [A, B], depth
   * 0 uses B as the outermost level and depth 1 uses A.
   */
  @SuppressWarnings("unchecked")
  private <T> int updateGroups(final QParentNode parent, int insertionIndex, final int depth,
      final Map<Object, T> groups,
      final boolean toBeGrouped, Set<QuantizedField> forceOrder, Collection<QInternalItem> remainingItems) {

    // Only groups of this level's field whose stored value still appears in the results are
    // reused. If two groups share a value, the later one wins.
    final Map<Object, QGroup> existingGroups = new HashMap<>(parent.getChildCount());
    // Naming is deferred until all children are placed, and the insertion order keeps it in result
    // order.
    final Map<QInternalGroup, Object> groupsNeedingNames = new LinkedHashMap<>(groups.size());
    final QuantizedField grouping = getGroupings().get(getGroupings().size() - depth - 1);

    final boolean reorder = forceOrder.contains(grouping)
        || sortChanged((QInternalParentNode) parent, groups, depth);

    for (QNode node : parent.getChildren()) {
      if (node instanceof QGroup) {
        final Object value = node.get(Properties.QUANTIZED_GROUP_VALUE_PROPERTY);
        if (value != null && Objects.equals(node.get(Properties.GROUPING_FIELD_PROPERTY), grouping.getField())
            && groups.containsKey(value)) {
          existingGroups.put(value, (QGroup) node);
        }
      }
    }

    for (Object value : groups.keySet()) {
      QGroup group = existingGroups.remove(value);
      final T children = groups.get(value);
      if (group != null) {
        // An existing group moves to the insertion point when the level is being reordered, or
        // when it is being gathered into a new outer group.
        if ((reorder || toBeGrouped) && group.getChildIndex() != insertionIndex)
          parent.moveNode(group, insertionIndex);

        // An existing group is filled from its own index 0, with toBeGrouped false.
        if (children instanceof Map)
          updateGroups(group, 0, depth + 1, ObjectUtilities.cast(children), false, forceOrder, remainingItems);
        else
          updateItems(group, 0, ObjectUtilities.cast(children), false, forceOrder, remainingItems);

        if (group.get(Properties.cNodeNameChanged) == null)
          groupsNeedingNames.put((QInternalGroup) group, value);
      } else {
        // A new group is built by placing its contents straight into parent from insertionIndex,
        // with toBeGrouped true, and then wrapping that span. Example: at index 2 with three items
        // placed, groupEnd is 5, so groupChildNodes(2, 3) forms the group at index 2 and
        // insertionIndex becomes 3.
        final int groupEnd;
        if (children instanceof Map)
          groupEnd = updateGroups(parent, insertionIndex, depth + 1, ObjectUtilities.cast(children), true,
              forceOrder, remainingItems);
        else
          groupEnd = updateItems(parent, insertionIndex, ObjectUtilities.cast(children), true, forceOrder, remainingItems);

        group = parent.groupChildNodes(insertionIndex, groupEnd - insertionIndex);
        group.set(Properties.GROUPING_FIELD_PROPERTY, grouping.getField());
        group.set(Properties.QUANTIZED_GROUP_VALUE_PROPERTY, value);
        groupsNeedingNames.put((QInternalGroup) group, value);
      }

      insertionIndex++;
    }

    for (QGroup group : existingGroups.values()) {
      if (group.getParent() != null)
        group.ungroup();
    }

    for (QInternalGroup group : groupsNeedingNames.keySet()) {
      Object value = groupsNeedingNames.get(group);
      // The null marker value is turned back into null before the grouping field builds the label.
      String name = grouping.getValueLabel(value == cNullItemMarkerValue ? null : value);
      group.forceName(name);
    }

    return insertionIndex;
  }

  /**
   * Reconciles the leaf values under parent and returns the next insertion index. Each value
   * reuses an item found by stored value, or else by label, and a missing value gets a new item.
   * New items collect in a batch that is inserted before the next reused item, so the result order
   * holds.
   */
  @SuppressWarnings("unchecked")
  private <T> int updateItems(final QParentNode parent, int insertionIndex, final List<T> values,
      final boolean toBeGrouped, Set<QuantizedField> forceOrder, Collection<QInternalItem> remainingItems) {

    final boolean primaryKey = getQuantizedField().getField().isPrimaryKey();
    final QuantizedField field = getQuantizedField();
    final List<QInternalItem> items = new ArrayList<>();

    final boolean reorder = forceOrder.contains(field) || sortChanged(((QInternalParentNode) parent).getChildren(),
        values, field);

    // The lookup skips items that sit inside deeper grouping groups, so only the items belonging
    // to this level can be matched.
    final Map<Object, QInternalItem> existingItems = gatherExistingItems((QInternalParentNode) parent, false);
    for (final T value : values) {
      if (++uCount % 1000 == 0)
        TaskProgress.update(uCount / uTotalCount);
      // A PrimaryKey is unwrapped, and a null value is stored as "__NULL__" so that it can serve
      // as a map key and a stored marker.
      final Object actualValue = value instanceof PrimaryKey ? ((PrimaryKey) value).getValue() : value;
      final Object markerValue = actualValue != null ? actualValue : "__NULL__";
      QInternalItem item = existingItems.remove(markerValue);
      final String label = getLabel(field, value);
      // The fallback matches an item whose gathered value equals the label string.
      if (item == null)
        item = existingItems.remove(label);
      if (item != null) {
        remainingItems.remove(item);
        if (items.size() > 0) {
          parent.addChildNodes(insertionIndex, items);
          insertionIndex += items.size();
          items.clear();
        }
        QNode child = item;
        boolean shouldMove = false;
        // When reordering or regrouping, any groups made by the user around the item are removed
        // up to parent or the nearest grouping group. The item then moves if it lies outside
        // parent (while regrouping) or sits at a different index (while reordering).
        if (toBeGrouped || reorder) {

          while (item.getParent() != parent && getFieldForGroup(item.getParent()) == null) {

            ((QGroup) item.getParent()).ungroup();
          }

          shouldMove = toBeGrouped ? item.getParent() != parent : item.getChildIndex() != insertionIndex;
        } else {
          while (child.getParent() != parent)
            child = child.getParent();
        }

        // Math.max keeps insertionIndex from moving backward when an unmoved item sits before the
        // insertion point.
        if (shouldMove)
          parent.moveNode(item, insertionIndex++);
        else
          insertionIndex = Math.max(insertionIndex, child.getChildIndex() + 1);

        if (item.get(Properties.cNodeNameChanged) == null) {
          item.forceName(label);
        }
      } else {
        item = QInternalItem.createItem();
        item.forceName(label);
        items.add(item);
      }

      // Primary-key items also keep the key as a string, which gatherExistingItems parses back
      // when no value is stored.
      if (primaryKey && actualValue != null)
        item.set(DataTableKeys.cPrimaryKeyProperty, actualValue.toString());
      // The marker value replaces whatever value the item was matched by, such as a label match.
      item.set(Properties.cQuantizedItemValueProperty, markerValue);
    }
    if (items.size() > 0) {
      parent.addChildNodes(insertionIndex, items);
      insertionIndex += items.size();
    }
    return insertionIndex;
  }

  /**
   * A missing or empty label becomes "?".
   */
  private String getLabel(final QuantizedField field, final Object value) {
    String label;
    label = field.getValueLabel(value);
    if (label == null || label.length() == 0)
      label = "?";
    return label;
  }

  /**
   * The descriptor value lists line up with getItemDescriptorFields by index. For each item the
   * value is looked up under the key AggregationUtils derives from the item's stored value,
   * defaulting to "".
   */
  private void updateItemDescriptors(List<Map<String, Object>> descriptorValues) {
    final List<SummarizedField> descriptors = getItemDescriptorFields();
    for (QItem item : category.getItems()) {
      for (int i = 0; i < descriptors.size(); i++) {
        item.setDescriptorValue(descriptors.get(i).getLabel(), "" + descriptorValues.get(i)
            .getOrDefault(
                AggregationUtils.getKey(item, item.get(Properties.cQuantizedItemValueProperty), this),
                ""));
      }
    }
  }

  protected void clearPotentialRendezvousProperty() {
    category.getItems().forEach(item -> item.set(Properties.cMaybeQuantizedItemValueProperty, null));
  }

  /**
   * Groups report their group value. Items report their stored value, falling back to the
   * tentative value when none is stored.
   */
  protected Object getNodeValue(QInternalNode node) {
    if (node instanceof QInternalGroup)
      return node.get(Properties.QUANTIZED_GROUP_VALUE_PROPERTY);

    final Object value = node.get(Properties.cQuantizedItemValueProperty);
    return value == null ? node.get(Properties.cMaybeQuantizedItemValueProperty) : value;
  }

  /**
   * Keys items by value. When forRemoval is false, items inside deeper grouping groups are
   * skipped, and a primary-key item with no value is keyed by its parsed stored key. Items with no
   * value are left out.
   */
  protected Map<Object, QInternalItem> gatherExistingItems(QInternalParentNode parent, boolean forRemoval) {
    final QuantizedField field = getQuantizedField();
    final boolean primaryKey = field.getField().isPrimaryKey();
    DataType type = field.getQuantizer().getType(field.getField());
    final Map<Object, QInternalItem> existingItems = new HashMap<>(parent.getItemCount());

    for (QInternalItem item : parent.getItems()) {
      if (!forRemoval && item.getParent() != parent &&
          getFieldForGroup(item.getParent()) != null) {
        continue;
      }

      Object value = getNodeValue(item);
      // fall back to the item's stored primary key
      if (value == null && !forRemoval && primaryKey &&
          item.get(DataTableKeys.cPrimaryKeyProperty) != null) {
        value = type.getParser().parse((String) item.get(DataTableKeys.cPrimaryKeyProperty));
      }

      // Example: two items both valued 5 are stored as 5 → first item and removalKey(second) →
      // second item. Only the first can be matched by value, so the second stays among the
      // leftovers.
      if (value != null) {

        // duplicate values are kept under a unique key so they can still be removed
        if (existingItems.containsKey(value))
          existingItems.put(removalKey(item), item);
        else
          existingItems.put(value, item);
      }
    }

    return existingItems;
  }

  /**
   * Combines the item's hash code with its name, giving a string key that does not collide with
   * the value key already taken.
   */
  protected String removalKey(QInternalItem item) {
    return Integer.toString(item.hashCode()) + item.getName();
  }

  /**
   * Without force and without REMOVE_ITEMS, only the "__TOO_MANY__" and "__NONE__" markers are
   * removed, and stale data items stay. Otherwise the items are walked from last to first, and
   * runs of removable items sharing a parent are removed together.
   */
  protected void removeExistingItems(final Collection<? extends QItem> existingItemValues, boolean force) {
    if (existingItemValues.isEmpty())
      return;

    if (!force && !isRemoveItemsInUpdate()) {
      final Set<Object> markers = new HashSet<>(Arrays.asList(new String[] { "__TOO_MANY__", "__NONE__" }));
      existingItemValues.stream()
          .filter(item -> markers.contains(item.get(Properties.cQuantizedItemValueProperty)))
          .forEach(item -> item.getParent().removeChildNode(item));
      return;
    }

    uTotalCount = category.getItemCount();
    uCount = 0;

    final Set<QItem> existingItems = new HashSet<>(existingItemValues);
    QInternalItem first = null;
    QInternalItem last = null;
    // Example: items A, B, C and D under one parent, with C kept. Walking back, D starts a run, C
    // flushes it as removeNodes(D, D), then B and A form a run flushed as removeNodes(A, B) after
    // the loop.
    for (int ct = category.getItemCount() - 1; ct >= 0; ct--) {
      if (++uCount % 1000 == 0)
        TaskProgress.update(uCount / uTotalCount);
      final QInternalItem item = category.getItemAt(ct);
      Object value = item.get(Properties.cQuantizedItemValueProperty);
      final boolean eligibleForRemoval = value != null && existingItems.contains(item);
      if (eligibleForRemoval && (last == null || last.getParent() == item.getParent())) {
        if (last == null)
          last = item;
        first = item;
      } else {
        if (last != null)
          removeNodes(first, last);
        if (eligibleForRemoval) {
          last = item;
          first = item;
        } else {
          last = null;
          first = null;
        }
      }
    }
    if (last != null)
      removeNodes(first, last);
  }

  /**
   * When a run spans every child of its parent, the parent itself is removed instead, recursing
   * upward so emptied groups disappear too. Otherwise the range is removed by child index.
   */
  protected void removeNodes(final QNode first, final QNode last) {
    if (first.getParent().getFirstChild() == first && first.getParent().getLastChild() == last) {
      removeNodes(first.getParent(), first.getParent());
    } else
      first.getParent().removeChildNodes(first.getChildIndex(), last.getChildIndex() - first.getChildIndex() + 1);
  }

  @Override
  public boolean canUnlink() {
    return canSetQuantizedField();
  }

  /**
   * The grouping properties must be stripped from the groups before the grouping list is cleared,
   * because removeProperties finds groups through getFieldForGroup and so through that list. The
   * groups themselves remain. When clearItems is true, item values and rename marks are cleared
   * and the listener is detached.
   */
  private void clearDataImportProperties(boolean clearItems) {

    category.set(Properties.cQuantizedCategoryStateProperty, null);
    category.set(Properties.ITEM_DESCRIPTOR_FIELDS_PROPERTY, null);
    for (QuantizedField f : getGroupings()) {
      removeProperties(category, f);
    }
    category.set(Properties.CATEGORY_GROUPINGS_PROPERTY, null);
    if (clearItems) {
      for (QItem item : category.getItems()) {
        item.set(Properties.cQuantizedItemValueProperty, null);
        item.set(Properties.cNodeNameChanged, null);
      }
      category.removeListener(categoryListener);
    }

  }

  @Override
  public void unlink(IAggregatedDataSource source) {
    if (!canUnlink()) {
      throw new PermissionException(MessageFormat.format(Messages.getString("QuantizedCategory_UnlinkPermissionDeniedMsg"), category.getName()));
    }

    CurrentSession.performInsecurely((VoidOperation) () -> {

      // The list is copied because removing mappings changes what getSecondaryQuantizedFields
      // returns.
      List<QuantizedField> secondaryQuantizedFields = new ArrayList<>(getSecondaryQuantizedFields());
      boolean hasSecondaryFields = !secondaryQuantizedFields.isEmpty();
      if (getDataSource() == source) {
        clearDataImportProperties(!hasSecondaryFields);
        if (hasSecondaryFields) {
          QuantizedField qf = secondaryQuantizedFields.get(0);
          category.set(Properties.cQuantizedCategoryStateProperty, qf);
          category.getMatrices().stream()
              .map(QAggregationMatrix::getAggregationMatrix)
              .filter(am -> qf.equals(getQuantizedField(am)))
              .forEach(this::removeSecondaryField);
        }
      } else {
        if (hasSecondaryFields) {

          secondaryQuantizedFields.stream()
              .filter(qf -> qf.getField().getSource() == source)
              .forEach(qf -> category.getMatrices().stream()
                  .map(QAggregationMatrix::getAggregationMatrix)
                  .filter(am -> qf.equals(getQuantizedField(am)))
                  .forEach(this::removeSecondaryField));
        }
      }

    });

  }

  @Override
  public void unlink() {
    if (!canUnlink()) {
      throw new PermissionException(MessageFormat.format(Messages.getString("QuantizedCategory_UnlinkPermissionDeniedMsg"), category.getName()));
    }

    CurrentSession.performInsecurely((VoidOperation) () -> {
      List<QuantizedField> secondaryQuantizedFields = new ArrayList<>(getSecondaryQuantizedFields());
      secondaryQuantizedFields.stream()
          .forEach(qf -> category.getMatrices().stream()
              .map(QAggregationMatrix::getAggregationMatrix)
              .filter(am -> qf.equals(getQuantizedField(am)))
              .forEach(this::removeSecondaryField));

      clearDataImportProperties(true);
    });

  }

  @Override
  public QuantizedCategory updateForDataSourceChange(QAggregationMatrix aggMatrix, IAggregatedDataSource oldDataSource,
      IAggregatedDataSource ds, boolean removeUnmapped) {

    try {
      updating.set(true);
      QuantizedField old = getQuantizedField();
      if (old.getField().getSource() != oldDataSource) {
        final Map<QCategory, IAggregationField> fields = getSecondaryFields(aggMatrix.getMatrix());
        if (fields != null) {
          if (old.getField().getSource() == ds)
            fields.remove(category);
          else {
            IAggregationField copy = ds.resolveField(old.getField());
            if (copy != null)
              fields.put(category, copy);
            else
              fields.remove(category);
          }
        }
        return this;
      }

      QuantizedField copy = old.createCopyIn(ds);
      if (copy == null && removeUnmapped)
        return null;
      setQuantizedField(copy, false);

      final List<QuantizedField> groupings = getGroupings();
      // The loop runs backward so that removing an entry does not shift the entries not yet
      // visited. An unmapped grouping either has its groups dissolved or only has their properties
      // stripped.
      for (int ct = groupings.size() - 1; ct >= 0; ct--) {
        final QuantizedField qf = groupings.get(ct);
        copy = qf.createCopyIn(ds);
        if (copy == null) {
          if (removeUnmapped)
            CurrentSession.performInsecurely((VoidOperation) () -> ungroupAll(category, qf));
          else
            removeProperties(category, qf);
          groupings.remove(ct);
        } else
          groupings.set(ct, copy);
      }

      final List<SummarizedField> fields = getItemDescriptorFields();
      for (int ct = fields.size() - 1; ct >= 0; ct--) {
        final SummarizedField sf = fields.get(ct);
        final SummarizedField copied = sf.createCopyIn(ds);
        // Under removeUnmapped the category descriptor is removed and the list entry is left for
        // categoryListener's descriptor handler, which drops it by label. Otherwise only the list
        // entry is dropped and the descriptor name stays on the category.
        if (copied == null) {
          if (removeUnmapped)
            category.removeDescriptor(sf.getLabel());
          else
            fields.remove(ct);
        } else
          fields.set(ct, copied);
      }

      return this;

    } finally {
      updating.set(false);
    }
  }

  @Override
  public boolean isQuantizedItem(QItem item) {
    final Object object = item.get(Properties.cQuantizedItemValueProperty);
    return object != null && object != "__TOO_MANY__" && object != "__NONE__";
  }

  @Override
  public Object getQuantizedItemValue(QItem item) {
    final Object object = item.get(Properties.cQuantizedItemValueProperty);
    return object == null || "__TOO_MANY__".equals(object) || "__NONE__".equals(object) || "__ALL__".equals(object)
        ? null
        : object;
  }

  /**
   * A null field asks whether a level may be removed, so the time-category and source/duplicate
   * checks are skipped. A real field must come from this category's source and must differ from
   * the quantized field and from every existing grouping, and auto-summarize blocks it unless
   * ignored.
   */
  @Override
  public boolean canAddGroupingField(final QuantizedField field, final boolean ignoreAutoSummarize) {
    return canModifyAggregation() &&
        (field == null || !TimeCategoryConfiguration.isTime(category)) &&
        (ignoreAutoSummarize || !getQuantizedField().isAutoSummarize()) &&
        !(field instanceof IAggregationRowField) &&
        (field == null || (field.getField().getSource() == getDataSource() &&
            !getQuantizedField().getField().equals(field.getField()) &&
            !getGroupings().stream().map(QueryField::getField).anyMatch(f -> f.equals(field.getField()))));
  }

  @Override
  public boolean canAddGroupingField(final QuantizedField field) {
    return canAddGroupingField(field, false);
  }

  /**
   * The group must also belong to this category and be a grouping group, not one created by the
   * user.
   */
  @Override
  public boolean canAddGroupingField(final QGroup group, final QuantizedField field, final boolean ignoreAutoSummarize) {
    return canAddGroupingField(field, ignoreAutoSummarize) &&
        group.getCategory() == category && getFieldForGroup(group) != null;
  }

  @Override
  public boolean canAddGroupingField(final QGroup group, final QuantizedField field) {
    return canAddGroupingField(group, field, false);
  }

  /**
   * Inserting at index 0 places the new level innermost, just above the items, because depth
   * counts from the end. Example: [A] becomes [B, A], so A stays outermost and B groups the items
   * inside each A group.
   */
  @Override
  public void addGroupingField(QuantizedField field) {
    if (canAddGroupingField(field)) {
      AuditRecordBus.instance().setUseTransactionAsRootRecord(true);
      getGroupings().add(0, field);
      update();
      autoUpdateData();
    }
  }

  @Override
  public void addGroupingField(final QGroup group, final QuantizedField field) {
    if (!canAddGroupingField(group, field)) {
      return;
    }

    AuditRecordBus.instance().setUseTransactionAsRootRecord(true);
    QuantizedField childField = getFieldForGroup(group);
    List<QuantizedField> groupings = getGroupings();
    for (int i = 0; i < groupings.size(); i++) {
      if (groupings.get(i) == childField) {
        groupings.add(i + 1, field);
        update();
        autoUpdateData();
        return;
      }
    }
    throw new AggregatorRuntimeException(
        "A problem was encountered while adding the group's configuration to the category.");
  }

  @Override
  public boolean canSetGroupingField(final QGroup group) {
    return getFieldForGroup(group) != null && canModifyAggregation();
  }

  /**
   * Replaces the group's level in place and forces that level into the new field's result order.
   */
  @Override
  public void setGroupingField(final QGroup group, final QuantizedField field) {
    if (!canSetGroupingField(group)) {
      return;
    }

    QuantizedField childField = getFieldForGroup(group);
    List<QuantizedField> groupings = getGroupings();
    for (int i = 0; i < groupings.size(); i++) {
      if (Objects.equals(groupings.get(i), childField)) {
        groupings.set(i, field);
        update(Collections.singleton(field));
        autoUpdateData();
        return;
      }
    }
    throw new AggregatorRuntimeException("A problem was encountered while setting the group's configuration.");
  }

  /**
   * Asks with a null field, so only the permission, the category and the grouping-group checks
   * apply.
   */
  @Override
  public boolean canRemoveGroupingLevelFor(final QGroup group) {
    return canAddGroupingField(group, null);
  }

  @Override
  public void removeGroupingLevelFor(QGroup group) {
    if (canRemoveGroupingLevelFor(group)) {
      QuantizedField field = getFieldForGroup(group);
      CurrentSession.performInsecurely((VoidOperation) () -> ungroupAll(category, field));
      getGroupings().remove(field);
      update();
      autoUpdateData();
    }
  }

  /**
   * Recursively strips grouping properties from the groups of the given field, iterating over a
   * copy of the children. It does not descend into a group it has just stripped.
   */
  private void removeProperties(final QParentNode parent, final QuantizedField field) {
    List<? extends QNode> children = new ArrayList<>(parent.getChildren());
    for (QNode child : children) {
      if (child instanceof QGroup) {
        QGroup group = (QGroup) child;
        if (Objects.equals(field, getFieldForGroup(group))) {
          group.set(Properties.GROUPING_FIELD_PROPERTY, null);
          group.set(Properties.QUANTIZED_GROUP_VALUE_PROPERTY, null);
          group.set(Properties.cNodeNameChanged, null);
        } else
          this.removeProperties(group, field);
      }
    }
  }

  /**
   * Dissolves every group of the given field, iterating over a copied child list because
   * ungrouping changes the children.
   */
  private void ungroupAll(final QParentNode parent, final QuantizedField field) {
    bypassTimelineModificationRestrictions(() -> {
      List<? extends QNode> children = new ArrayList<>(parent.getChildren());
      for (QNode child : children) {
        if (child instanceof QGroup) {
          QGroup group = (QGroup) child;
          if (Objects.equals(field, getFieldForGroup(group)))
            group.ungroup();
          else
            this.ungroupAll(group, field);
        }
      }
    });
  }

  /**
   * A time category whose parent is not already modifying gets the operation wrapped in
   * modifyInPlace; in every other case the operation runs directly.
   */
  private void bypassTimelineModificationRestrictions(Runnable op) {
    TimeCategoryConfiguration<?> config = TimeCategoryConfiguration.getTimeConfiguration(getCategory());
    if (config != null && !config.getParent().isModifying()) {
      config.modifyInPlace(op);
    } else
      op.run();
  }

  /**
   * True when no group under parent other than finalGroup uses the field. The search skips
   * finalGroup and everything below it.
   */
  private boolean noOtherGroupingsRemain(final QParentNode parent, final QGroup finalGroup, final QuantizedField field) {
    List<? extends QNode> children = new ArrayList<>(parent.getChildren());
    for (QNode child : children) {
      if (child instanceof QGroup && !Objects.equals(child, finalGroup)) {
        if (Objects.equals(field, getFieldForGroup(child)) ||
            !noOtherGroupingsRemain((QGroup) child, finalGroup, field))
          return false;
      }
    }
    return true;
  }

  /**
   * Returns the live grouping list, which callers edit directly. It is created as a ChangeList
   * when missing, and an ArrayList value is replaced by a ChangeList copy so that edits are
   * tracked.
   */
  @Override
  @SuppressWarnings("unchecked")
  public List<QuantizedField> getGroupings() {
    List<QuantizedField> groupings = category.get(Properties.CATEGORY_GROUPINGS_PROPERTY);
    if (groupings == null)
      category.set(Properties.CATEGORY_GROUPINGS_PROPERTY, groupings = ChangeList.create());
    else if (groupings instanceof ArrayList) {

      category.set(Properties.CATEGORY_GROUPINGS_PROPERTY, groupings = ChangeList.createCopy(groupings));
    }
    return groupings;
  }

  /**
   * Works like getGroupings for the item-descriptor list, whose order must match the descriptor
   * values in a fetched result.
   */
  @Override
  @SuppressWarnings("unchecked")
  public List<SummarizedField> getItemDescriptorFields() {
    List<SummarizedField> fields = category.get(Properties.ITEM_DESCRIPTOR_FIELDS_PROPERTY);
    if (fields == null)
      category.set(Properties.ITEM_DESCRIPTOR_FIELDS_PROPERTY, fields = ChangeList.create());
    else if (fields instanceof ArrayList) {

      category.set(Properties.ITEM_DESCRIPTOR_FIELDS_PROPERTY, fields = ChangeList.createCopy(fields));
    }
    return fields;
  }

  @Override
  public boolean canAddItemDescriptorField(SummarizedField field) {
    return canModifyAggregation() && !category.getDescriptors().contains(field.getLabel());
  }

  @Override
  public void addItemDescriptorField(SummarizedField field) {
    if (category.getDescriptors().contains(field.getLabel())) {
      throw new RuntimeException(MessageFormat.format("Item descriptor {0} already exists on category {1}",
          field.getLabel(), category.getName()));
    }

    if (canAddItemDescriptorField(field)) {
      getItemDescriptorFields().add(field);
      category.addDescriptor(field.getLabel());
      autoUpdate();
    }
  }

  @Override
  public boolean canRemoveItemDescriptorField(SummarizedField field) {
    return getItemDescriptorFields().contains(field) && canModifyAggregation();
  }

  @Override
  public void removeItemDescriptorField(SummarizedField field) {
    if (canRemoveItemDescriptorField(field)) {
      category.removeDescriptor(field.getLabel());
      getItemDescriptorFields().remove(field);
      autoUpdate();
    }
  }

  @Override
  public boolean canModifyItemDescriptorField(SummarizedField descriptorField) {
    return getItemDescriptorFields().contains(descriptorField) && canModifyAggregation();
  }

  @Override
  public void setItemDescriptorField(SummarizedField field, ISummarizer newSummarizer) {

    if (canModifyItemDescriptorField(field)) {
      final SummarizedField newField = new SummarizedField(
          field.getField(),
          newSummarizer);

      if (newField.getLabel().equals(field.getLabel()) ||
          !category.getDescriptors().contains(newField.getLabel())) {

        int index = getItemDescriptorFields().indexOf(field);
        getItemDescriptorFields().set(index, newField);
        category.renameDescriptor(field.getLabel(), newField.getLabel(), null);
        autoUpdate();
      } else {

        throw new RuntimeException(
            MessageFormat.format("Item descriptor {0} already exists on category {1}", newField.getLabel(), category.getName()));
      }
    }
  }

  /**
   * Walks the category tree and records each renamed grouping group by field and group value, and
   * each renamed item by quantized field and stored value. The category name is recorded as well.
   * A NullPointerException while recording one node is logged rather than thrown, so the walk
   * continues.
   */
  protected void setupChangedNodeNames(QNode node, QQuantizedCategoryConfiguration config) {
    if (node.get(Properties.cNodeNameChanged) != null) {
      try {
        if (node instanceof QGroup && getFieldForGroup(node) != null) {
          config.changedNodeName(getFieldForGroup(node).getField(), node.get(Properties.QUANTIZED_GROUP_VALUE_PROPERTY), node.getName());
        } else if (node instanceof QItem) {
          config.changedNodeName(getQuantizedField().getField(), node.get(Properties.cQuantizedItemValueProperty), node.getName());
        }
      } catch (NullPointerException npe) {
        logger.warn("Error trying to rendezvous field", npe);
      }
    }
    if (node instanceof QParentNode) {
      if (node instanceof QCategory) {
        config.changedCategoryName(node.getName());
      }
      for (QNode child : node.getChildren()) {
        setupChangedNodeNames(child, config);
      }
    }
  }

  @Override
  public QQuantizedCategoryConfiguration getConfiguration() {
    return getConfigurationIn(null);
  }

  /**
   * Snapshots the field, groupings and descriptors as copies. An axis hint is added when a
   * projection is given and this category's axis there is a ProjectionAxisAbstract.
   */
  public QQuantizedCategoryConfiguration getConfigurationIn(QInternalFullProjection projection) {
    QQuantizedCategoryConfiguration config = QQuantizedCategoryConfiguration.create()
        .quantizedField(getQuantizedField().createCopyIn(getDataSource()))
        .groupings(CollectionUtilities.deepClone(getGroupings()))
        .itemDescriptors(CollectionUtilities.deepClone(getItemDescriptorFields()))
        .withReadOnly(isReadOnly());

    if (projection != null && projection.getAxisOf(category) instanceof ProjectionAxisAbstract) {
      ((QuantizedCategoryConfiguration) config)
          .axisHint(((ProjectionAxisAbstract) projection.getAxisOf(category)).getAxisHint());
    }

    setupChangedNodeNames(category, config);
    return config;
  }

  /**
   * Example: [A, B, A] has two distinct fields for three entries, so it is refused. Row fields and
   * the quantized field itself are refused too.
   */
  public boolean canSetGroupingFields(List<QuantizedField> groupings) {

    return canModifyAggregation()
        && groupings.stream()
        .allMatch(
            g -> !(g.getField() instanceof IAggregationRowField)
                && !getQuantizedField().getField().equals(g.getField()))
        && groupings.stream().map(QueryField::getField).distinct().count() == groupings.size();
  }

  /**
   * The list is stored as a copy, so the caller's list stays separate from the category state.
   */
  public void setGroupingFields(final List<QuantizedField> groupings) {
    if (canSetGroupingFields(groupings)) {

      category.set(Properties.CATEGORY_GROUPINGS_PROPERTY, ChangeList.createCopy(groupings));

      update();
      autoUpdateData();
    }
  }

  /**
   * Marks the category as renamed so that setQuantizedField and updates keep this name.
   */
  public void setName(String categoryName) {
    category.setName(categoryName);
    category.set(Properties.cNodeNameChanged, true);
  }

  @Override
  public String toString() {
    return Objects.toString(category);
  }

  /**
   * allMatch makes this true when no matrix of the source holds the category.
   */
  protected boolean isRemoveItemsInUpdate() {
    return getAggregationMatrices()
        .map(QAggregationMatrix::getImportOptions)
        .allMatch(o -> o.getUpdateBehavior() == UpdateBehavior.REMOVE_ITEMS);
  }

  @Override
  public void setReadOnly(boolean flag) {
    // The read-only flag is kept under the primary-key read-only property and defaults to false
    // when unset.
    category.set(DataTableKeys.cPrimaryKeyReadOnlyProperty, flag);
  }

  @Override
  public boolean isReadOnly() {
    return Optional.ofNullable((Boolean) category.get(DataTableKeys.cPrimaryKeyReadOnlyProperty)).orElse(false);
  }

  @Override
  public boolean isImportItem(QItem item, QAggregationMatrix matrix) {

    return item.get(Properties.cQuantizedItemValueProperty) != null;
  }

  @Override
  public int hashCode() {
    return Objects.hash(category);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    QuantizedCategory other = (QuantizedCategory) obj;
    return Objects.equals(category, other.category);
  }

}
