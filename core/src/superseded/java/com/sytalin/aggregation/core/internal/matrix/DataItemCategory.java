/*
 * A QInternalCategory is treated as a data-item category when it carries the data-item-category
 * state property: the Factory sets that property and fills the category, and the Adapter wraps any
 * category holding a non-null value in a new DataItemCategory view. Each child item carries its
 * SummarizedField in the item-level data-item state property, and getDataItems adapts items back
 * to QDataItem through AdaptableUtilities. Both add methods check the field against every matrix
 * of the category with canAddField before inserting. unlink clears the category marker and then
 * the marker on every data item.
 */
package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.api.AggregatorAddFieldException;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataItem;
import com.sytalin.aggregation.core.api.matrix.QDataItemCategory;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.iapi.QInternalCategory;
import com.sytalin.engine.iapi.QInternalItem;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.sytalin.engine.iapi.QInternalParentNode;
import com.subx.general.core.api.adaptable.AdaptableUtilities;
import com.subx.general.core.api.adaptable.IAdapter;
import com.subx.general.core.iapi.Printf;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.collection.Converter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The DataItemCategory is a "view" component for a QInternalCategory that is
 * used to manage field summarizer information. Here we provide access to find
 * out which QDataItems are contained in the category, and to add DataItems to
 * this category.
 */
@SuppressWarnings("unchecked")
public class DataItemCategory implements QDataItemCategory
{
	/**
	 * The wrapped engine category; the view holds no other state, so any number of views over the
	 * same category see the same items.
	 */
	QInternalCategory category;

	/**
	 * Turns an ordinary category into a data-item category, or finds the first one already present
	 * in a matrix.
	 */
	static public class Factory implements QDataItemCategory.Factory
	{
		/* (non-Javadoc)
		 * @see com.sytalin.aggregation.core.api.matrix.QDataItemCategory.Factory#create(com.sytalin.engine.api.QCategory, com.sytalin.engine.api.QMatrix)
		 */
		@Override
		public QDataItemCategory create(QCategory category, QMatrix matrix)
		{
			// An empty list only marks the category and adds the descriptor, because no
			// placeholder removal happens when no fields are given.
			return create(category, matrix, new ArrayList<SummarizedField>());
		}

		/* (non-Javadoc)
		 * @see com.sytalin.aggregation.core.api.matrix.QDataItemCategory.Factory#create(com.sytalin.engine.api.QCategory, com.sytalin.engine.api.QMatrix, com.sytalin.aggregation.core.api.SummarizedField)
		 */
		@Override
		public QDataItemCategory create(QCategory category, QMatrix matrix, SummarizedField initialDataItem)
		{
			// Wraps the single field in a one-element list so all creation goes through the list
			// overload.
			return create(category, matrix, Collections.singletonList(initialDataItem));
		}

		/* (non-Javadoc)
		 * @see com.sytalin.aggregation.core.api.matrix.QDataItemCategory.Factory#create(com.sytalin.engine.api.QCategory, com.sytalin.engine.api.QMatrix, java.util.List)
		 */
		@Override
		public QDataItemCategory create(QCategory category, QMatrix matrix, List<SummarizedField> initialDataItems)
		{
			// Setting this marker is what lets the Adapter later recognise the category and
			// produce a DataItemCategory for it.
			category.set(Properties.cDataItemCategoryStateProperty, "DataItemCategory"); //$NON-NLS-1$
			((QInternalCategory) category).setAsDataItemCategory(true);
			category.addDescriptor("Summarization Method"); //$NON-NLS-1$
			// the single existing item is replaced when initial data items are given
			boolean addPlaceholderItem = category.getItemCount() == 1 && initialDataItems.size() > 0;
			List<QItem> items = CollectionUtilities.convertToList(initialDataItems, new Converter<SummarizedField, QItem>()
			{
				public QItem convert(SummarizedField from)
				{
					QInternalItem item = (QInternalItem) QInternalItem.cFactory.create();
					item.set(Properties.cDataItemStateProperty, from);
					item.setName(from.getField().getLabel());
					return item;
				}
			});
			// New items are appended after all existing children; if the placeholder flag was set,
			// child 0 is then dropped, e.g. children [old] plus fields a and b become [old, a, b]
			// and then [a, b].
			category.addChildNodes(category.getChildCount(), items);
			if (addPlaceholderItem)
				category.removeChildNodes(0, 1);
			return new DataItemCategory((QInternalCategory) category);
		}

		/* (non-Javadoc)
		 * @see com.sytalin.aggregation.core.api.matrix.QDataItemCategory.Factory#find(com.sytalin.engine.api.QMatrix)
		 */
		@Override
		public QDataItemCategory find(QMatrix m)
		{
			// Returns the first category of the matrix that adapts to QDataItemCategory, or null
			// when none does.
			for (QCategory category : m.getCategories())
			{
				QDataItemCategory dataItemCategory = (QDataItemCategory) AdaptableUtilities.getInterface(category, QDataItemCategory.class);
				if (dataItemCategory != null)
					return dataItemCategory;
			}
			return null;
		}
	};

	static public class Adapter implements IAdapter
	{
		public QInternalCategory getDataItemCategory(Object from)
		{
			// Rejects anything that is not an engine category before reading the marker property.
			if (!(from instanceof QInternalCategory))
				return null;
			QInternalCategory category = (QInternalCategory) from;
			if (category.get(Properties.cDataItemCategoryStateProperty) != null)
				return category;
			return null;
		}

		public <T> T adapt(Object from, Class<T> to)
		{
			// Matches when the requested type is QDataItemCategory or a supertype of it; any other
			// request yields null.
			if (to.isAssignableFrom(QDataItemCategory.class))
			{
				QInternalCategory itemCategory = getDataItemCategory(from);
				if (itemCategory != null)
					return to.cast(new DataItemCategory(itemCategory));
			}
			return null;
		}

		@Override
		public Set<Class<?>> getAllInterfaces(Object arg0)
		{
			if (getDataItemCategory(arg0) != null)
				return CollectionUtilities.singleton((Class<?>) QDataItemCategory.class);
			return Collections.emptySet();
		}
	};

	private DataItemCategory(QInternalCategory category)
	{
		this.category = category;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sytalin.aggregation.core.api.matrix.QDataItemCategory#getCategory
	 * ()
	 */
	@Override
	public QInternalCategory getCategory()
	{
		return category;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sytalin.aggregation.core.api.matrix.QDataItemCategory#getDataItems()
	 */
	@Override
	public List<QDataItem> getDataItems()
	{
		List<QDataItem> dataItems = new ArrayList<QDataItem>();
		// Items that do not adapt to QDataItem are skipped, so the list holds only items carrying
		// the data-item state property and may be shorter than the item count.
		for (QInternalItem item : category.getItems())
		{
			QDataItem dataItem = (QDataItem) AdaptableUtilities.getInterface(item, QDataItem.class);
			if (dataItem != null)
				dataItems.add(dataItem);
		}
		return dataItems;
	}
	
	@Override
	public boolean hasDataItems()
	{
		// Builds the full data-item list just to test that it is not empty.
		if(getDataItems().size() >0)
		{	
		   return true;
		}
		else
			return false;
	}

	@Override
	public boolean canAddItem()
	{
		// Adding is refused when the category refuses child items or when any attached matrix
		// cannot modify its aggregation; a category with no matrices only needs the first check.
		if (!this.category.canAddChildItem())
			return false;
		else
		{
			for (QInternalMatrix matrix : this.category.getMatrices())
			{
				QAggregationMatrix aggMatrix = (QAggregationMatrix) matrix.getInterface(QAggregationMatrix.class);
				if (!aggMatrix.canModifyAggregation())
				{
					return false;
				}
			}
			return true;
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sytalin.aggregation.core.api.matrix.QDataItemCategory#addItems(int,
	 * java.util.List)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<QDataItem> addItems(int insertionIndex, List<SummarizedField> dataItems)
	{
		// Every field is checked against every matrix before anything is inserted, so an
		// incompatible field throws AggregatorAddFieldException and leaves the category unchanged.
		for (SummarizedField dataItem : dataItems)
		{
			IAggregationField field = dataItem.getField();
			for (QInternalMatrix matrix : category.getMatrices())
			{
				QAggregationMatrix aggMatrix = (QAggregationMatrix) matrix.getInterface(QAggregationMatrix.class);
				if (!aggMatrix.canAddField(field))
					throw new AggregatorAddFieldException(Printf.format(Messages.getString("DataItemCategory_IncompatibleFieldMsg"), new Object[] { field.getName(), matrix.getName() })); //$NON-NLS-1$
			}
		}
		QInternalParentNode parent;
		int index;
		// Items may sit under nested parent nodes, so the insertion point is found through a
		// neighbouring item: index 0 uses the category itself when empty, else the parent of the
		// first item; any other index inserts right after item insertionIndex - 1 in that item's
		// parent, e.g. insertionIndex 2 with item 1 at child index 4 gives index 5.
		if (insertionIndex == 0)
		{
			parent = (QInternalParentNode) (this.category.getItemCount() == 0 ? this.category : ((QInternalItem) this.category.getItemAt(0)).getParent());
			index = 0;
		}
		else
		{
			QInternalItem lastItem = this.category.getItemAt(insertionIndex - 1);
			parent = (QInternalParentNode) lastItem.getParent();
			index = lastItem.getChildIndex() + 1;
		}

		// Each new item gets the SummarizedField in its state property and the field label as its
		// name.
		List<QItem> items = CollectionUtilities.convertToList(dataItems, new Converter<SummarizedField, QItem>()
		{
			public QItem convert(SummarizedField from)
			{
				QInternalItem item = (QInternalItem) QInternalItem.cFactory.create();
				item.set(Properties.cDataItemStateProperty, from);
				item.forceName(from.getField().getLabel());
				return item;
			}
		});
		parent.addChildNodes(index, items);
		// The returned views come from adapting the inserted items, in the same order as the given
		// fields.
		return CollectionUtilities.convertToList(items, new Converter<QItem, QDataItem>()
		{
			public QDataItem convert(QItem from)
			{
				return (QDataItem) from.getInterface(QDataItem.class);
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sytalin.aggregation.core.api.matrix.QDataItemCategory#addItem(int,
	 * com.sytalin.aggregation.core.api.SummarizedField)
	 */
	@Override
	public QDataItem addItem(int insertionIndex, SummarizedField dataItem)
	{
		// Single-field form of addItems: same compatibility check and insertion point, but builds
		// one item directly.
		IAggregationField field = dataItem.getField();
		for (QInternalMatrix matrix : category.getMatrices())
		{
			QAggregationMatrix aggMatrix = (QAggregationMatrix) matrix.getInterface(QAggregationMatrix.class);
			if (!aggMatrix.canAddField(field))
				throw new AggregatorAddFieldException(Printf.format(Messages.getString("DataItemCategory_IncompatibleFieldMsg"), new Object[] { field.getName(), matrix.getName() })); //$NON-NLS-1$
		}
		QInternalParentNode parent;
		int index;
		if (insertionIndex == 0)
		{
			parent = (QInternalParentNode) (this.category.getItemCount() == 0 ? this.category : ((QInternalItem) this.category.getItemAt(0)).getParent());
			index = 0;
		}
		else
		{
			QInternalItem lastItem = this.category.getItemAt(insertionIndex - 1);
			parent = (QInternalParentNode) lastItem.getParent();
			index = lastItem.getChildIndex() + 1;
		}
		QInternalItem item = (QInternalItem) QInternalItem.cFactory.create();
		item.forceName(field.getLabel());
		item.set(Properties.cDataItemStateProperty, dataItem);
		parent.addChildNodes(index, Collections.singletonList((QItem) item));
		return (QDataItem) item.getInterface(QDataItem.class);
	}

	/* (non-Javadoc)
	 * @see com.sytalin.aggregation.core.api.matrix.QDataItemCategory#unlink()
	 */
	@Override
	public void unlink()
	{
		// The category marker is cleared first, then each item's state property, so neither the
		// category nor its items adapt as data-item views afterwards.
		this.category.set(Properties.cDataItemCategoryStateProperty, null);
		for (QDataItem dataItem : getDataItems())
		{
			dataItem.unlink();
		}
	}

}
