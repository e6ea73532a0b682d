package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.api.AggregatorOperationFailedException;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataItem;
import com.sytalin.engine.iapi.QInternalItem;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.subx.general.core.api.adaptable.IAdapter;
import com.subx.general.core.api.permission.PermissionException;
import com.subx.general.core.iapi.Printf;
import com.subx.general.core.iapi.collection.CollectionUtilities;

import java.util.Collections;
import java.util.Set;

/**
 * The DataItem class is a "view" component implemented over a QInternalItem that
 * exists within a DataItemCategory. The DataItem is responsible for supporting
 * the field wrapping and unwrapping actions. A new field may be set on a
 * DataItem, in which case the DataItem updates its QInternalItem according to
 * the data within the Field, or the DataItem may be unlinked, in which case it
 * is no longer a valid DataItem. A DataItem may also be told to update its
 * effect on an aggregation matrix.
 */
@SuppressWarnings("unchecked")
public class DataItem implements QDataItem
{
	QInternalItem item;

	/**
	 * Turns an item into a QDataItem only when the item carries cDataItemStateProperty. Any other
	 * object, or an item without that property, gives null.
	 */
	static public class Adapter implements IAdapter
	{
		public QInternalItem getDataItemCategory(Object from)
		{
			if (!(from instanceof QInternalItem))
				return null;
			QInternalItem item = (QInternalItem) from;
			if (item.get(Properties.cDataItemStateProperty) != null)
				return item;
			return null;
		}

		public <T> T adapt(Object from, Class<T> to)
		{
			// Any requested type that QDataItem can be assigned to, such as QDataItem itself or
			// Object, gets a new DataItem wrapper.
			if (to.isAssignableFrom(QDataItem.class))
			{
				QInternalItem item_category = this.getDataItemCategory(from);
				if (item_category != null)
					return to.cast(new DataItem(item_category));
			}
			return null;
		}

		public Set<Class<?>> getAllInterfaces(Object arg)
		{
			if (getDataItemCategory(arg) != null)
				return CollectionUtilities.singleton((Class<?>) QDataItem.class);
			return Collections.emptySet();
		}
	};

	/**
	 * Instances are made only by the Adapter, so each one wraps an item that carried the state
	 * property when it was adapted.
	 */
	private DataItem(QInternalItem item)
	{
		this.item = item;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytalin.aggregation.core.api.matrix.QDataItem#getItem()
	 */
	@Override
	public QInternalItem getItem()
	{
		return item;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytalin.aggregation.core.api.matrix.QDataItem#getField()
	 */
	@Override
	public SummarizedField getField()
	{
		return (SummarizedField) item.get(Properties.cDataItemStateProperty);
	}

	@Override
	public boolean canSetField()
	{
		// An item with no category has no matrices to check, and it is reported as not settable.
		if (this.item.getCategory() == null)
			return false;

		// One matrix that refuses modification is enough to block the change.
		for (QInternalMatrix matrix : this.item.getCategory().getMatrices())
		{
			QAggregationMatrix aggMatrix = (QAggregationMatrix) matrix.getInterface(QAggregationMatrix.class);
			if (!aggMatrix.canModifyAggregation())
			{
				return false;
			}
		}
		return true;
	}

	

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sytalin.aggregation.core.api.matrix.QDataItem#setField(com.sytalin
	 * .aggregation.core.api.SummarizedField)
	 */
	@Override
	public void setField(SummarizedField field)
	{	if (!this.canSetField() ){
	    	throw new PermissionException(Printf.format(Messages.getString("DataItem_PermissionDeniedMsg"), new Object[] { this.item.getCategory() }));

	    }
		// Both checks run before any state is written, so a rejected field leaves the item
		// unchanged.
		if (field == null || field.getField() == null)
			throw new AggregatorOperationFailedException(Printf.format(Messages.getString("DataItem_NullFieldMsg"), new Object[] { item.getName() })); //$NON-NLS-1$
		if (field.getSummarizer() == null)
			throw new AggregatorOperationFailedException(Printf.format(Messages.getString("DataItem_NullSummarizerMsg"), new Object[] { item.getName() })); //$NON-NLS-1$
		// The property is stored before the matrices are updated, because update() recomputes this
		// item's effect from its current field.
		item.set(Properties.cDataItemStateProperty, field);
		item.setDescriptorValue("Summarization Method", field.getLabel()); //$NON-NLS-1$
		for (QInternalMatrix matrix : item.getCategory().getMatrices())
		{
			QAggregationMatrix aggMatrix = (QAggregationMatrix) matrix.getInterface(QAggregationMatrix.class);
			update(aggMatrix);
		}
	}

	/**
	 * For the listed matrix, recompute my effect on it.
	 * @param matrix
	 */
	@Override
	public void update(QAggregationMatrix matrix)
	{
		// A null matrix or one that cannot update is skipped quietly. Otherwise the matrix must be
		// an AggregationMatrix for the cast to hold.
		if (matrix != null && matrix.canUpdate())
			((AggregationMatrix) matrix).autoUpdate(CollectionUtilities.singletonList(this));
	}

	/**
	 * Equality and hash depend only on the wrapped item. Each adapt() builds a new wrapper, so
	 * wrappers around the same item compare equal.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((item == null) ? 0 : item.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DataItem other = (DataItem) obj;
		if (item == null)
		{
			if (other.item != null)
				return false;
		}
		else if (!item.equals(other.item))
			return false;
		return true;
	}

	/* (non-Javadoc)
	 * @see com.sytalin.aggregation.core.api.matrix.QDataItem#unlink()
	 */
	@Override
	public void unlink()
	{
        // Once the property is cleared, the Adapter no longer recognises this item as a DataItem,
        // and getField() returns null.
        item.set(Properties.cDataItemStateProperty, null);
	}

}
