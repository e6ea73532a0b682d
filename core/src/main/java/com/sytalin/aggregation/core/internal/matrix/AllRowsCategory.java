/*
 * Keeps a category whose items stand for the individual rows of an aggregated data source in step
 * with that source. update reads the unique row values from the row field. It either rebuilds the
 * items in source order or, in append mode, asks only for values past the highest existing integer
 * value and adds them before any trailing summary items. Existing items are indexed by their
 * stored quantized value in a map whose values view also serves as the leftovers handed to
 * removeExistingItems. Sentinel items mark too many rows or no matches, and every grouping and
 * item-descriptor edit is refused.
 */
package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.api.AggregatorTooManyRowsException;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.QuantizedValues;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.XDataNavPreferences;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategoryConfiguration;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAllRowsCategory;
import com.sytalin.core.iapi.QInternalModelDocument;
import com.sytalin.core.iapi.view.spreadsheet.QInternalFullProjection;
import com.sytalin.engine.api.QGroup;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QNode;
import com.sytalin.engine.api.QParentNode;
import com.sytalin.engine.iapi.QInternalCategory;
import com.sytalin.engine.iapi.QInternalItem;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.sytalin.engine.iapi.QInternalParentNode;
import com.subx.document.core.iapi.UserDelegateMessageType;
import com.subx.general.core.api.OperationCanceledException;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.api.permission.PermissionException;
import com.subx.general.core.api.progress.ThreadProgressManager;
import com.subx.general.core.api.property.XAnonymousProperty;
import com.subx.general.core.iapi.role.CurrentSession;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AllRowsCategory extends QuantizedCategory implements QInternalAllRowsCategory {
	/**
	 * Stored on the wrapped category, not on this wrapper; an unset property reads as false in
	 * isAppendRows.
	 */
	private static XAnonymousProperty<Boolean> APPEND_ROWS_PROPERTY = XAnonymousProperty.cFactory.get("sytalin.import.appendRows", Boolean.class);
	/**
	 * Written by update with the highest integer item value found in append mode, or 0 when items
	 * are being rebuilt or none holds an integer.
	 */
	public static XAnonymousProperty<Integer> LAST_ROW_PROPERTY = XAnonymousProperty.cFactory
			.get("sytalin.import.lastRow", Integer.class, false, false);

	public AllRowsCategory(QInternalCategory category) {
		super(category);
	}

	@Override
	public boolean isAppendRows() {
		// The identity test against Boolean.TRUE works because setAppendRows stores an autoboxed
		// boolean, which is always one of the two canonical Boolean instances; a missing property
		// gives null and so false.
		return category.get(APPEND_ROWS_PROPERTY) == Boolean.TRUE;
	}
	
	@Override
	public void setAppendRows(boolean append) {
		setAppendRows(append, true);
	}
	
	/**
	 * With notify set, the import options of every matrix using the category are told of the
	 * change; passing false only stores the flag.
	 */
	public void setAppendRows(boolean append, boolean notify) {
		category.set(APPEND_ROWS_PROPERTY, append);
		if (notify) {
			for (QMatrix matrix : getCategory().getMatrices()) {
				QAggregationMatrix.getAggregationMatrix(matrix).getImportOptions().notifyChanged(true);
			}
		}
	}

	@Override
	protected void update(Set<QuantizedField> forceOrder) {
		// Checked before shouldUpdate, so a caller without update rights gets a
		// PermissionException even when nothing would change.
		if (!canUpdate())
			throw new PermissionException(MessageFormat
					.format(Messages.getString("QuantizedCategory_UpdatePermissionDeniedMsg"), category.getName()));

		if (shouldUpdate()) {
			beginUpdate();
			try {
				// endUpdate is reached only when this body completes; a RuntimeException skips it
				// and goes to handleError instead.
				CurrentSession.performInsecurely((VoidOperation) () -> {
					QuantizedField field = getQuantizedField();
					boolean removeExisting = isRemoveItemsInUpdate();
					int maxValue = 0;
					Map<Object, QInternalItem> existingItems = new HashMap<>(category.getItemCount());
					for (QInternalItem item : category.getItems()) {
						Object value = item.get(Properties.cQuantizedItemValueProperty);
						if (value != null) {
							// A second item with the same value is stored under removalKey(item),
							// so it keeps its own entry instead of overwriting the first.
							if (existingItems.containsKey(value))
								existingItems.put(removalKey(item), item);
							else
								existingItems.put(value, item);

							// The highest integer value is tracked only when appending; e.g. items
							// valued 1, 2 and 5 give maxValue 5, so the query below starts at row
							// 6.
							if (!removeExisting && value instanceof Integer)
								maxValue = Math.max(((Integer) value).intValue(), maxValue);
						}
					}
					category.set(LAST_ROW_PROPERTY, maxValue);

					QuantizedValues results;
					boolean tooMany;
					try {
						// Cancellation is checked before the query and rethrown unchanged below,
						// so it is never treated as too many rows.
						ThreadProgressManager.getCurrent().checkCanceled();
						final XQualifierTerm finalQualifier = produceQualifier(field.getField().getSource());

						final int maxItems = XDataNavPreferences.getPreferences().getUniqueItemsLimit();
						// Rebuilding always asks from row 1, appending from just past the highest
						// existing value; the unique-items preference is passed as the limit.
						final int start = isRemoveItemsInUpdate() ? 1 : maxValue + 1;
						results = AccessController.doPrivileged((PrivilegedAction<QuantizedValues>) () ->
								((IAggregationRowField) field.getField()).getUniqueValues(field.getQuantizer(), finalQualifier, start, maxItems));
						tooMany = false;
					} catch (OperationCanceledException oce) {
						throw oce;
					} catch (AggregatorTooManyRowsException e) {
						results = null;
						tooMany = true;
						// The warning appears only when appending to a category that already holds
						// items and shows neither sentinel.
						if (!removeExisting && !existingItems.isEmpty() &&
								!existingItems.containsKey("__TOO_MANY__") && !existingItems.containsKey("__NONE__")) {
							QInternalModelDocument.alertUser(category.getModel(), e.getMessage(), Messages.getString("QuantizedCategory.TooManyTitle"), UserDelegateMessageType.Warning);
						}
					}

					// A live view of the map: removing a key from existingItems, or an item from
					// this view in updateItems, takes that item out of the set passed to
					// removeExistingItems at the end.
					Collection<QInternalItem> remainingItems = existingItems.values();
					if (tooMany) {
						// Taking the sentinel out of the map keeps it out of the leftovers; it is
						// created or renamed only when rebuilding or when a no-matches sentinel is
						// present.
						QInternalItem item = existingItems.remove("__TOO_MANY__");
						if (removeExisting || existingItems.containsKey("__NONE__")) {
							if (item == null) {
								item = category.createChildItem();
								item.set(Properties.cQuantizedItemValueProperty, "__TOO_MANY__");
							}
							item.forceName(Messages.getString("QuantizedCategory.TooManyItemName"));
						}
					} else if (results.isEmpty()) {
						// Same pattern for an empty result, with the roles of the two sentinels
						// swapped.
						QInternalItem item = existingItems.remove("__NONE__");
						if (removeExisting || existingItems.containsKey("__TOO_MANY__")) {
							if (item == null) {
								item = category.createChildItem();
								item.set(Properties.cQuantizedItemValueProperty, "__NONE__");
							}
							item.forceName(Messages.getString("QuantizedCategory_NoMatchesMessage"));
						}
					} else if (removeExisting) {
						updateItems(results.getValues(), remainingItems);
					} else {
						appendItems(results.getValues());
					}

					// In append mode nothing has been taken out of the view here except possibly a
					// sentinel item.
					removeExistingItems(remainingItems, false);
				});
				endUpdate();
			} catch (RuntimeException e) {
				handleError(e);
			}
		}
	}

	/**
	 * Adds one new item per value, in the given order, as a single batch.
	 */
	private <T> void appendItems(List<T> values) {
		// insert before any trailing summary items
		int insertionIndex = category.getChildCount();
		// E.g. children A, B, S1, S2 where S1 and S2 are summary items give insertion index 2.
		while (insertionIndex > 0 && category.getChildAt(insertionIndex - 1).isSummaryItem())
			--insertionIndex;

		QuantizedField field = getQuantizedField();
		final List<QInternalItem> items = new ArrayList<>();
		for (T value : values) {
			// Null values need a marker because update skips items whose stored value is null.
			Object markerValue = value != null ? value : "__NULL__"; // marker for null
			QInternalItem item = QInternalItem.createItem();
			item.set(Properties.cQuantizedItemValueProperty, markerValue);

			String label = field.getValueLabel(value);
			if (label == null || label.length() == 0)
				label = "?";
			item.forceName(label);
			items.add(item);
		}
		// The batch is added in one call, and not at all for an empty list.
		if (items.size() > 0)
			category.addChildNodes(insertionIndex, items);
	}

	/**
	 * Walks the new values in order, keeping each matched existing item where it is and inserting
	 * each run of unmatched values as new items right after the last matched item, in that item's
	 * parent, or at index 0 of the category before any match. E.g. existing items 2 and 4 with
	 * values 1 to 5: item 1 goes at index 0, item 3 after item 2 and item 5 after item 4.
	 */
	private <T> int updateItems(List<T> values, Collection<QInternalItem> remainingItems) {
		QParentNode parent = category;
		int insertionIndex = 0;

		QuantizedField field = getQuantizedField();
		final List<QInternalItem> items = new ArrayList<>();
		Map<Object, QInternalItem> existingItems = gatherExistingItems((QInternalParentNode) parent, false);
		QNode previousItem = null;
		for (T value : values) {
			Object markerValue = value != null ? value : "__NULL__"; // marker for null

			// Removing the match from this map and from remainingItems lets a value claim only one
			// item and keeps that item out of the leftovers.
			QInternalItem item = existingItems.remove(markerValue);
			if (item != null) {
				remainingItems.remove(item);
				if (items.size() > 0) {
					if (previousItem != null) {
						// The pending batch goes after the previous match, whose position is read
						// only now because earlier inserts may have shifted indices.
						insertionIndex = previousItem.getChildIndex() + 1;
						parent = previousItem.getParent();
					}
					parent.addChildNodes(insertionIndex, items);
					previousItem = item;
					items.clear();
				} else
					previousItem = item;
				// Items the user renamed keep their name; others are relabelled from the current
				// value.
				if ( item.get(Properties.cNodeNameChanged) == null )
					item.forceName(field.getValueLabel(value));
			} else {
				item = QInternalItem.createItem();
				item.set(Properties.cQuantizedItemValueProperty, markerValue);
				// New items take their label from the quantizer, while matched items above use the
				// field's value label.
				String label = field.getQuantizer().getQuantizedValueLabel(field.getField(), value);
				if (label == null || label.length() == 0)
					label = "?";
				item.forceName(label);
				items.add(item);
			}
		}
		if (items.size() > 0) {
			if (previousItem != null) {
				insertionIndex = previousItem.getChildIndex() + 1;
				parent = previousItem.getParent();
			}
			parent.addChildNodes(insertionIndex, items);
			// After a trailing batch the result points just past it.
			insertionIndex += items.size();
		}

		return insertionIndex;
	}
	
	@Override
	protected boolean isRemoveItemsInUpdate() {
		// In append mode items are still rebuilt when the category sits in exactly one matrix that
		// carries the new-import marker; otherwise appending keeps existing items. Without append
		// mode the result is always true.
		if (isAppendRows()) {
			return category.getMatrices().size() == 1
					&& ((QInternalMatrix)category.getMatrices().get(0)).get(AggregationMatrix.NEW_IMPORT_PROPERTY) != null;
		}
		return true;
	}
	
	@Override
	public QQuantizedCategoryConfiguration getConfigurationIn(QInternalFullProjection projection) {
		// Adds the append flag to the base configuration.
		return super.getConfigurationIn(projection)
			.withAppendRows(isAppendRows());
	}

	@Override
	public boolean isDataImportCategoryInMatrix(QAggregationMatrix matrix) {
		// Data sources are compared by identity; a null matrix gives false.
		return matrix != null && matrix.getDataSource() == getDataSource();
	}

	/**
	 * This and the following can* checks all return false, so grouping and item-descriptor changes
	 * are refused for this category.
	 */
	@Override
	public boolean canAddGroupingField(QuantizedField field, boolean ignoreAutoSummarize) {
		return false;
	}

	@Override
	public boolean canSetGroupingField(QGroup group) {
		return false;
	}

	@Override
	public boolean canRemoveGroupingLevelFor(QGroup group) {
		return false;
	}

	@Override
	public boolean canAddItemDescriptorField(SummarizedField field) {
		return false;
	}

	@Override
	public boolean canRemoveItemDescriptorField(SummarizedField field) {
		return false;
	}

	@Override
	public boolean canModifyItemDescriptorField(SummarizedField descriptorField) {
		return false;
	}

	@Override
	public boolean canSetGroupingFields(List<QuantizedField> groupings) {
		return false;
	}

	@Override
	public QuantizedCategory updateForDataSourceChange(QAggregationMatrix aggMatrix, IAggregatedDataSource oldSource, IAggregatedDataSource ds, boolean removeUnmapped) {
		// Rebinds the category to the new source's row field with a fresh default quantizer and
		// returns this same object.
		IAggregationRowField newRowField = ds.getTable().getRowField();
		setQuantizedField(new QuantizedField(newRowField, (IQuantizer)newRowField.getDefaultQuantizer().create()), false);
		return this;
	}
}
