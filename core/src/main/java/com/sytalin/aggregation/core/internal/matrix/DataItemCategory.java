/*
 * Marks engine categories as data-item categories and wraps them to manage their items' summarized
 * fields. The Factory builds such a category from a list of fields, and the Adapter recognizes one
 * by its cDataItemCategoryStateProperty marker and wraps it on request. Wrappers list data items
 * per data source, insert new items at a position, match existing items to source fields by name,
 * and push recomputation to aggregation matrices whose source matches. Unlinking removes fields
 * for a source and, once no source remains, the category markers. Each wrapper constructed
 * registers DataItem's rename listener on the category.
 */
package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.api.AggregatorAddFieldException;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataItem;
import com.sytalin.aggregation.core.api.matrix.QDataItemCategory;
import com.sytalin.aggregation.core.api.matrix.QDataItemCategoryConfiguration;
import com.sytalin.aggregation.core.iapi.matrix.QInternalDataImportCategory;
import com.sytalin.core.iapi.view.spreadsheet.QInternalFullProjection;
import com.sytalin.core.internal.view.spreadsheet.ProjectionAxisAbstract;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.iapi.QInternalCategory;
import com.sytalin.engine.iapi.QInternalItem;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.sytalin.engine.iapi.QInternalParentNode;
import com.subx.general.core.api.adaptable.AdaptableUtilities;
import com.subx.general.core.api.adaptable.IAdapter;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.api.property.IHasName;
import com.subx.general.core.iapi.role.CurrentSession;
import com.subx.general.core.iapi.util.StringUtilities;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DataItemCategory implements QDataItemCategory, QInternalDataImportCategory {
	public static class Factory implements QDataItemCategory.Factory {

		/**
		 * Each field becomes a new named item. The category name starts from
		 * DEFAULT_CATEGORY_NAME, and the predicate rejects any candidate equal, ignoring case, to
		 * an item name, keeping the category name distinct from its items' names. The marker
		 * property, flag and descriptor set here are the same ones makeDataItemCategory sets and
		 * the Adapter checks.
		 */
		@Override
		public QDataItemCategory create(List<SummarizedField> initialDataItems) {
			List<QDataItem> dataItems = convertToItems(initialDataItems);
			List<QItem> items = dataItems.stream().map(QDataItem::getItem).collect(Collectors.toList());
			QInternalCategory category = (QInternalCategory) QInternalCategory.getFactory().create(items);
			String categoryName = StringUtilities.nextLegalName(
					QDataItemCategory.DEFAULT_CATEGORY_NAME,
					true,
					(name) -> items.stream()
					.map(IHasName.Single::getName)
					.noneMatch(n -> n.equalsIgnoreCase(name)));

			category.setName(categoryName);
			category.set(QInternalFullProjection.categoryAxisHint, "column");
			category.set(Properties.cDataItemCategoryStateProperty, "DataItemCategory");
			category.setAsDataItemCategory(true);
			category.addDescriptor("Summarization Method");
			return (QDataItemCategory) new DataItemCategory(category);

		}

		@Override
		public QDataItemCategory find(QMatrix matrix) {
			for(QCategory category : matrix.getCategories()) {
				QDataItemCategory dataItemCategory = AdaptableUtilities.getInterface(category, QDataItemCategory.class);
				if(dataItemCategory != null)
					return dataItemCategory;
			}
			return null;
		}
	}

	public static class Adapter implements IAdapter {

		@Override
		public <T> T adapt(Object object, Class<T> clazz) {
			if(clazz.isAssignableFrom(DataItemCategory.class)) {
				QInternalCategory category = getDataItemCategory(object);
				if(category != null)
					return clazz.cast(new DataItemCategory(category));
			}
			return null;
		}

		public QInternalCategory getDataItemCategory(Object object) {
			if(object instanceof QInternalCategory) {
				QInternalCategory category = (QInternalCategory)object;
				if(category.get(Properties.cDataItemCategoryStateProperty) != null) {
					return category;
				}
			}
			return null;
		}

		@Override
		public Set<Class<?>> getAllInterfaces(Object object) {
			if(getDataItemCategory(object) != null) {
				return Collections.singleton(QDataItemCategory.class);
			}
			return Collections.emptySet();
		}

	}


    /**
     * Matches each item to a field of the data source table by the item's name; each match gets
     * the field's default summarizer and is linked or updated, and the matched items are
     * recomputed just before the matrix commits. Returns without changes when the matrix has no
     * data source; items without a matching field are left alone.
     */
    public static void attemptToRendezvousFields(AggregationMatrix aMatrix, QDataItemCategory itemCategory) {
	    IAggregatedDataSource dataSource = aMatrix.getDataSource();
		if(dataSource == null) {
			return;
		}
	    
		List<QDataItem> itemsToUpdate = new ArrayList<>();
		for(QItem item : itemCategory.getCategory().getItems()) {
			IAggregationField field = dataSource.getTable().getField(item.getName());
			if(field != null) {
				SummarizedField sf = new SummarizedField(field, (ISummarizer) field.getDefaultSummarizer().create());
				DataItem di = DataItem.createOrUpdateDataItem(item, sf);
				itemsToUpdate.add(di);
			}
		}
		if (!itemsToUpdate.isEmpty()) {
			aMatrix.performBeforeCommit(() -> {
				aMatrix.autoUpdateData(itemsToUpdate);
			});
		}
    }

	/**
	 * The marker and flag are always set; the descriptor and the data-location update of matrices
	 * that have a source happen only when a source is given.
	 */
	public static DataItemCategory makeDataItemCategory(QCategory category, IAggregatedDataSource source) {
		category.set(Properties.cDataItemCategoryStateProperty, "DataItemCategory");
		((QInternalCategory)category).setAsDataItemCategory(true);
		if(source != null) {
			if(!category.getDescriptors().contains("Summarization Method")) {
				category.addDescriptor("Summarization Method");
			}
			for(QMatrix matrix : category.getMatrices()) {
				QAggregationMatrix aggMatrix = matrix.getInterface(QAggregationMatrix.class);
				if(aggMatrix != null && aggMatrix.getSource() != null) {
					aggMatrix.getImportOptions().updateDataLocation(category);
				}
			}
		}
		
		return new DataItemCategory((QInternalCategory) category);
	}

	/**
	 * All state lives in this category's properties and items, so several wrappers of one category
	 * see the same data.
	 */
	QInternalCategory category;

	/**
	 * Creates one unattached item per field and links it. Labels are made unique only among this
	 * batch, not against items already in the category: a second field with an already used label
	 * gets the next legal name instead.
	 */
	private static List<QDataItem> convertToItems(List<SummarizedField> fields) {

		Set<String> usedLabels = new HashSet<>();

		return fields.stream()
				.map( field -> {
					QInternalItem item = QInternalItem.createItem();
					QDataItem dataItem = DataItem.createOrUpdateDataItem(item, field);
					String label = StringUtilities.nextLegalName(
							field.getField().getLabel(),
							true,
							name -> !usedLabels.contains(name));
					usedLabels.add(label);
					item.forceName(label);
					return dataItem;
				})
				.collect(Collectors.toList());
	}

	private DataItemCategory(QInternalCategory category) {
		this.category = category;
		this.category.addListener(DataItem.itemListener);
		initDataSources(category);
	}

	/**
	 * Runs once per category: when ITEM_CATEGORY_DATA_SOURCE_PROPERTY is set, listing data items
	 * per matrix makes DataItem convert each item's stored field to the list form, and the
	 * property is then cleared. The returned lists are discarded; only that conversion matters.
	 */
	protected void initDataSources(QInternalCategory category) {
		if(category.get(Properties.ITEM_CATEGORY_DATA_SOURCE_PROPERTY) != null) {
			for(QMatrix matrix : category.getMatrices()) {
				QAggregationMatrix am = QAggregationMatrix.getAggregationMatrix(matrix);
				getDataItems(am);
			}
			category.set(Properties.ITEM_CATEGORY_DATA_SOURCE_PROPERTY, null);
		}
	}

	@Override
	public QInternalCategory getCategory() {
		return category;
	}

	@Override
	public List<QDataItem> getDataItems(QAggregationMatrix matrix) {
		return getDataItems(matrix.getDataSource());
	}

	/**
	 * Items without a field for this exact source object are skipped.
	 */
	protected List<QDataItem> getDataItems(IAggregatedDataSource source) {
		return category.getItems().stream()
				.map(it -> DataItem.getDataItem(it, source))
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}
	
	@Override
	public List<QDataItem> getDataItems() {
		List<QDataItem> list = new ArrayList<>();
		Optional<QAggregationMatrix> agMatrix = category.getMatrices().stream()
				.map(QAggregationMatrix::getAggregationMatrix)
				.filter(am -> am.getDataSource() != null)
				.findFirst();

		agMatrix.ifPresent(am -> {
			category.getItems().stream()
			.map(i -> DataItem.getDataItem(i, am))
			.filter(Objects::nonNull)
			.forEach(list::add);
		});
		return list;
	}

	@Override
	public boolean isDataImportCategoryInMatrix(QAggregationMatrix matrix) {
		return matrix != null && getDataSourceStream()
				.anyMatch(s -> Objects.equals(s, matrix.getDataSource()));
	}

	@Override
	public boolean hasDataItems(QAggregationMatrix matrix) {
		return !getDataItems(matrix).isEmpty();
	}

	@Override
	public boolean hasDataItems() {
		return !getDataItems().isEmpty();
	}
	
	@Override
	public boolean canAddDataItem() {
		if(!category.canAddChildItem())
			return false;
		for(QInternalMatrix matrix : category.getMatrices()) {
			QAggregationMatrix agg = matrix.getInterface(QAggregationMatrix.class);
			if(!agg.canModifyAggregation())
				return false;
		}
		return true;
	}
	
	@Override
	public List<QDataItem> addDataItems(int itemIndex, List<SummarizedField> dataItems) {
		for(SummarizedField dataItem : dataItems) {
			IAggregationField field = dataItem.getField();
			boolean canAdd = category.getMatrices().stream()
					.map(QAggregationMatrix::getAggregationMatrix)
					.anyMatch(agg -> agg.canAddField(field));
			if(!canAdd) {
				throw new AggregatorAddFieldException(
						MessageFormat.format(Messages.getString("DataItemCategory_IncompatibleFieldMsg"), field.getName()));
			}
		}
		QInternalParentNode parent;
		int childIndex;
		// Index 0 inserts ahead of the first item within that item's parent, or into the category
		// itself when it is empty. Any other index inserts right after item itemIndex-1 inside its
		// parent; for example, itemIndex 3 places the items at item 2's child index plus one.
		if(itemIndex == 0) {
			if(category.getItemCount() == 0) {
				parent = category;
			} else {
				parent = category.getItemAt(0).getParent();
			}
			childIndex = 0;
		} else {
			QInternalItem item = category.getItemAt(itemIndex-1);
			parent = item.getParent();
			childIndex = item.getChildIndex() + 1;
		}

		List<QDataItem> newItems = convertToItems(dataItems);
		parent.addChildNodes(childIndex, newItems.stream().map(QDataItem::getItem).collect(Collectors.toList()));
		return newItems;
	}

	@Override
	public QDataItem addDataItem(int itemIndex, SummarizedField dataItem) {

		IAggregationField field = dataItem.getField();
		boolean canAdd = category.getMatrices().stream()
				.map(QAggregationMatrix::getAggregationMatrix)
				.anyMatch(agg -> agg.canAddField(field));
		if(!canAdd) {
			throw new AggregatorAddFieldException(
					MessageFormat.format(Messages.getString("DataItemCategory_IncompatibleFieldMsg"), field.getName()));
		}

		
		QInternalParentNode parent;
		int childIndex;
		if(itemIndex == 0) {
			if(category.getItemCount() == 0) {
				parent = category;
			} else {
				parent = category.getItemAt(0).getParent();
			}
			childIndex = 0;
		} else {
			QInternalItem item = category.getItemAt(itemIndex-1);
			parent = item.getParent();
			childIndex = item.getChildIndex() + 1;
		}

		QInternalItem item = QInternalItem.createItem();
		item.forceName(field.getLabel());
		parent.addChildNodes(childIndex, Collections.singletonList(item));

		return DataItem.createOrUpdateDataItem(item, dataItem);
	}

	@Override
	public QDataItem setSummarizedField(QItem item, SummarizedField field) {
		QDataItem dataItem = DataItem.createOrUpdateDataItem(item, field);
		IAggregatedDataSource source = field.getField().getSource();
		List<QDataItem> dataItems = Collections.singletonList(dataItem);
		category.getMatrices().stream()
		.map(QAggregationMatrix::getAggregationMatrix)
		.map(AggregationMatrix.class::cast)
		.filter(am -> am.getDataSource() == source)
		.forEach(am -> {
			am.performBeforeCommit(() -> am.autoUpdateData(dataItems));
		});
		return dataItem;
	}
	
	

	/**
	 * Counts matrices of this category whose data source is the same object as datasource.
	 */
	public int getNumberOfMatricesLinkedToDataSource(IAggregatedDataSource datasource) {
		return (int)category.getMatrices().stream()
				.map(QAggregationMatrix::getAggregationMatrix)
				.filter(am -> am.getDataSource() == datasource)
				.count();
	}
	
	@Override
	public void unlink(IAggregatedDataSource datasource) {
		if(getNumberOfMatricesLinkedToDataSource(datasource) > 1 ) {
			return;
		}
		CurrentSession.performInsecurely((VoidOperation)() -> {
			category.getItems().stream()
			.map(i -> DataItem.getDataItem(i, datasource))
			.filter(Objects::nonNull)
			.forEach(d -> d.unlink(datasource));
			if(getDataSources().isEmpty()) {
				clearAllProperties();
			}
		});
	}

	/**
	 * Removes what marks the category as a data-item category, after which the Adapter no longer
	 * recognizes it.
	 */
	protected void clearAllProperties() {
		category.set(Properties.cDataItemCategoryStateProperty, null);
		category.removeDescriptor("Summarization Method");
		category.set(QInternalCategory.cDataItemCategoryProperty, null);
	}

	@Override
	public void unlink() {
		CurrentSession.performInsecurely((VoidOperation)() -> {
			clearAllProperties();
			for(QDataItem item : getDataItems()) {
				item.unlink();
			}
		});
	}

	/**
	 * Captures the matrix's data items as field copies for its data source, the category name, the
	 * axis hint when the projection's axis for this category is a ProjectionAxisAbstract, and each
	 * item's current name at its index in that list.
	 */
	public QDataItemCategoryConfiguration getConfigurationIn(QInternalFullProjection projection, QAggregationMatrix matrix) {
		List<QDataItem> dataItems = getDataItems(matrix);
		QDataItemCategoryConfiguration config = QDataItemCategoryConfiguration.create()
				.dataItems(dataItems.stream()
						.map(QDataItem::getField)
						.map(f -> f.createCopyIn(matrix.getDataSource()))
						.collect(Collectors.toList()))
						.changedCategoryName(category.getName())
						;

		if(projection != null && (Object)projection.getAxisOf(category) instanceof ProjectionAxisAbstract) {
			((DataCategoryConfiguration)config).axisHint(((ProjectionAxisAbstract)(Object)projection.getAxisOf(category)).getAxisHint());
		}

		for(int i = 0; i < dataItems.size(); i++) {
			config.changedDataItemName(i, dataItems.get(i).getItem().getName());
		}

		return config;
	}

	@Override
	public IAggregatedDataSource getDataSource() {
		List<IAggregatedDataSource> sources = getDataSources();
		return (sources != null && !sources.isEmpty()) ? sources.get(0) : null;
	}

	/**
	 * Distinct by equals, in order of first appearance across the items and their field lists.
	 */
	private Stream<IAggregatedDataSource> getDataSourceStream() {
		return category.getItems().stream()
				.map(i -> i.get(Properties.DATA_ITEM_FIELDS_PROPERTY))
				.filter(Objects::nonNull)
				.flatMap(l -> l.stream())
				.map(sf -> sf.getField().getSource())
				.distinct();
	}

	@Override
	public List<IAggregatedDataSource> getDataSources() {
		return getDataSourceStream()
				.collect(Collectors.toList());
	}

	@Override
	public DataItemCategory updateForDataSourceChange(
			QAggregationMatrix aggMatrix,
			IAggregatedDataSource oldDataSource,
			IAggregatedDataSource newDataSource, 
			boolean removeUnmapped
			) {

		if(getDataSources().isEmpty() && removeUnmapped) {
			return null;
		}
		for(QMatrix matrix : category.getMatrices()) {
			QAggregationMatrix aMatrix = matrix.getInterface(QAggregationMatrix.class);
			if(aMatrix != null && aMatrix.getSource() != null) {
				aMatrix.getImportOptions().updateDataLocation(category);
			}
		}

		return new DataItemCategory(this.category);

	}

	@Override
	public boolean isImportItem(QItem item,  QAggregationMatrix matrix) {
		return QDataItem.getDataItem(item, matrix) != null;
	}
}
