/*
 * Wraps an engine item together with one of the summarized fields stored in a list property on
 * that item. Each lookup picks the first entry whose source is the same object as the requested
 * one. Static lookups first convert a value held in the single-field property into that list, then
 * wrap the matching entry. createOrUpdateDataItem either edits that entry or appends a new one.
 * setField rewrites the list, renames the item, sets its "Summarization Method" descriptor and can
 * trigger an update on matching aggregation matrices, while unlink removes entries and the related
 * properties. A shared category listener flags renamed data items so later field changes keep the
 * user's name.
 */
package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.api.AggregatorOperationFailedException;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataItem;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QNode;
import com.sytalin.engine.iapi.QInternalItem;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.subx.general.core.api.change.ValueChange;
import com.subx.general.core.api.permission.PermissionException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class DataItem implements QDataItem {
	
	/**
	 * Moves a value held in cDataItemStateProperty into a one-element list under
	 * DATA_ITEM_FIELDS_PROPERTY and clears the old property; it does nothing once the list exists,
	 * so repeated calls are harmless.
	 */
	private static void upgrade(QItem item) {
		if(item.get(Properties.DATA_ITEM_FIELDS_PROPERTY) == null && item.get(Properties.cDataItemStateProperty) != null) {
			List<SummarizedField> fields = new ArrayList<>();
			fields.add(item.get(Properties.cDataItemStateProperty));
			item.set(Properties.DATA_ITEM_FIELDS_PROPERTY, fields);
			item.set(Properties.cDataItemStateProperty, null);
		}
	}
	
	public static DataItem getDataItem(QItem item, QAggregationMatrix matrix) {
		return getDataItem(item, matrix.getDataSource());
	}
	
	/**
	 * Returns null when the item has no field list, or no entry whose source is the same object as
	 * source (compared with ==, not equals).
	 */
	public static DataItem getDataItem(QItem item, IAggregatedDataSource source) {
		upgrade(item);
		List<SummarizedField> fields = item.get(Properties.DATA_ITEM_FIELDS_PROPERTY);
		if(fields != null) {
			return fields.stream()
					.filter(f -> f.getField().getSource() == source)
					.findFirst()
					.map(f -> new DataItem(item, f))
					.orElse(null);
		}
		return null;
	}

	/**
	 * When an entry for the field's source exists, the new field goes through setField on a
	 * wrapper of that entry; otherwise it is appended to a copy of the stored list, or to a new
	 * list when none is stored.
	 */
	public static DataItem createOrUpdateDataItem(QItem item, SummarizedField field) {
		upgrade(item);
		IAggregatedDataSource source = field.getField().getSource();

		List<SummarizedField> fields = item.get(Properties.DATA_ITEM_FIELDS_PROPERTY);
		DataItem dataItem;
		if(fields != null) {
			dataItem = fields.stream()
					.filter(f -> f.getField().getSource() == source)
					.findFirst()
					.map(f -> new DataItem(item, f))
					.orElse(null);
			if(dataItem != null) {
				dataItem.setField(field, false);
			} else {
				dataItem = createDataItem(item, field, new ArrayList<>(fields));
			}
		} else {
			dataItem = createDataItem(item, field, new ArrayList<>());
		}

		return dataItem;
	}

	/**
	 * Mutates and then stores the given list, so callers pass a fresh copy rather than the list
	 * read from the item.
	 */
	protected static DataItem createDataItem(QItem item, SummarizedField field, List<SummarizedField> fields) {
		fields.add(field);
		item.set(Properties.DATA_ITEM_FIELDS_PROPERTY, fields);
		return new DataItem(item, field);
	}
	
	/**
	 * Shared by every DataItemCategory, each of which registers it; renaming a data item sets
	 * cNodeNameChanged, which setField checks before replacing the name with the field label.
	 */
	protected static QCategory.Listener itemListener = new QCategory.ListenerAdapter() {
		@Override
		public void categoryNodeDidRename(QCategory sender, QNode node, String oldName, String newName) {
			if(QDataItem.isDataItem(node)) {
				node.set(Properties.cNodeNameChanged, true);
			}
		}
	};
		
	private QInternalItem item;
	/**
	 * The entry this wrapper stands for; the item's list may hold further entries for other
	 * sources.
	 */
	private SummarizedField sField = null;
	
	protected DataItem(QItem qItem, SummarizedField field) {
		this.item = (QInternalItem)qItem;
		sField = field;
	}
	
	@Override
	public QInternalItem getItem() {
		return item;
	}

	@Override
	public SummarizedField getField() {
		return sField;
	}

	@Override
	public boolean referencesDataSource(IAggregatedDataSource source) {
		List<SummarizedField> fields = item.get(Properties.DATA_ITEM_FIELDS_PROPERTY);
		if(fields != null) {
			return fields.stream()
					.anyMatch(fld -> fld.getField().getSource() == source);
		}
		return false;
	}

	/**
	 * Same first-match-by-identity rule as getDataItem, but here null also covers a missing list.
	 */
	protected SummarizedField getField(IAggregatedDataSource source) {
		List<SummarizedField> fields = item.get(Properties.DATA_ITEM_FIELDS_PROPERTY);
		if(fields != null) {
			Optional<SummarizedField> field = findFieldsWithSource(source, fields);
			if(field.isPresent()) {
				return field.get();
			}
		}
		return null;
	}

	protected Optional<SummarizedField> findFieldsWithSource(IAggregatedDataSource source, List<SummarizedField> fields) {
		return fields.stream()
		.filter(f -> f.getField().getSource() == source)
		.findFirst();
	}

	/**
	 * Returns null rather than an empty list when nothing is left, so storing the result removes
	 * the property entirely.
	 */
	protected List<SummarizedField> removeField(IAggregatedDataSource source, List<SummarizedField> fields) {
		List<SummarizedField> newFields = fields.stream()
				.filter(f -> f.getField().getSource() != source)
				.collect(Collectors.toList());
		
		if(newFields.isEmpty()) {
			return null;
		}
		return newFields;
	}

	@Override
	public IAggregatedDataSource getDataSource() {
		if(getField() != null)
			return getField().getField().getSource();
		return null;
	}
	
	/**
	 * Denied when the item belongs to no category, or when any matrix of its category refuses
	 * aggregation changes; one refusing matrix is enough.
	 */
	@Override
	public boolean canSetField() {
		if(item.getCategory() == null)
			return false;
		for(QInternalMatrix matrix : item.getCategory().getMatrices()) {
			QAggregationMatrix agg = matrix.getInterface(QAggregationMatrix.class);
			if(!agg.canModifyAggregation())
				return false;
		}
		return true;
	}
	
	@Override
	public void setField(SummarizedField field, boolean replace, boolean update) {
		if(!canSetField()) {
			throw new PermissionException(MessageFormat.format(Messages.getString("DataItem_PermissionDeniedMsg"), item.getCategory()));
		}
		// A null field removes this wrapper's entry from a copy of the list; if that leaves the
		// list empty, the property is cleared, while the name, descriptor and sField stay as they
		// were.
		if(field == null) {
			List<SummarizedField> fields = item.get(Properties.DATA_ITEM_FIELDS_PROPERTY);
			if(fields != null) {
				List<SummarizedField> newFields = new ArrayList<>(fields);
				newFields.remove(sField);
				if(newFields.isEmpty()) {
					item.set(Properties.DATA_ITEM_FIELDS_PROPERTY, null);
				} else {
					item.set(Properties.DATA_ITEM_FIELDS_PROPERTY, newFields);
				}
			}
		} else {
			if(field.getField() == null) {
				throw new AggregatorOperationFailedException(MessageFormat.format(Messages.getString("DataItem_NullFieldMsg"), item.getName()));
			}
			if(field.getSummarizer() == null) {
				throw new AggregatorOperationFailedException(MessageFormat.format(Messages.getString("DataItem_NullSummarizerMsg"), item.getName()));
			}
			
			List<SummarizedField> fields = item.get(Properties.DATA_ITEM_FIELDS_PROPERTY);
			
			List<SummarizedField> newFields = new ArrayList<>();
			if(fields != null) {
				newFields.addAll(fields);
			}
			
			// With replace set and the current entry found, the new field takes its slot;
			// otherwise it is appended, e.g. [a, b] with sField b and replace false becomes [a, b,
			// field].
			int index = newFields.indexOf(sField);
			if(index >= 0 && replace) {
				newFields.set(index, field);
			} else {
				newFields.add(field);
			}

			item.set(Properties.DATA_ITEM_FIELDS_PROPERTY, newFields);
			
			// sField changes through ValueChange.post, which receives the old value, the new value
			// and a setter, rather than by direct assignment.
			ValueChange.post(sField, field, v -> sField = v);
			// The item is renamed to the field's label only while cNodeNameChanged is unset, that
			// is, while the item has not been renamed since it was linked.
			if(item.get(Properties.cNodeNameChanged) == null)
				item.forceName(field.getField().getLabel());
			
			item.setDescriptorValue(
					"Summarization Method",
					field.getLabel()
					);
			
			// Only matrices whose data source is the same object as the new field's source are
			// refreshed.
			if(update) {
				for(QInternalMatrix matrix : item.getCategory().getMatrices()) {
					QAggregationMatrix agg = matrix.getInterface(QAggregationMatrix.class);
					if(agg.getDataSource() == field.getField().getSource()) {
						update(agg);
					}
				}
			}
		}
	}

	/**
	 * Skips null matrices and those that cannot update; otherwise asks the matrix to recompute
	 * data for this item alone.
	 */
	protected void update(QAggregationMatrix matrix) {
		if(matrix != null && matrix.canUpdate()) {
			((AggregationMatrix)matrix).autoUpdateData(Collections.singletonList(this));
		}
	}
	
	/**
	 * Equality and the hash use only the wrapped item, so two wrappers of one item holding fields
	 * of different sources compare equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((item == null) ? 0 : item.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DataItem other = (DataItem) obj;
		if (item == null) {
			if (other.item != null)
				return false;
		} else if (!item.equals(other.item))
			return false;
		return true;
	}

	@Override
	public boolean unlink(IAggregatedDataSource source) {
		List<SummarizedField> fields = item.get(Properties.DATA_ITEM_FIELDS_PROPERTY);
		List<SummarizedField> newFields = null;
		if(fields != null) {
			newFields = removeField(source, fields);
			item.set(Properties.DATA_ITEM_FIELDS_PROPERTY, newFields);
		}
		
		if(newFields == null) {
			unlink();
			return true;
		}
		return false;
	}

	@Override
	public void unlink() {
		item.set(Properties.DATA_ITEM_FIELDS_PROPERTY, null);
		item.set(Properties.cNodeNameChanged, null);
		item.setDescriptorValue("Summarization Method", null);
	}
}
