/*
 * Holds the settings for a category of data items as an ordered list of per-item configurations,
 * each wrapping a summarized field and an optional user-given name. Callers build the list through
 * dataItems or addDataItem, edit names by index, and call realize to create the category, which
 * applies those names by position. The list is saved and restored through XML tags, rebound to
 * another data source by changedSource, and given its own copy on clone.
 */
package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.matrix.QDataItemCategory;
import com.sytalin.aggregation.core.api.matrix.QDataItemCategoryConfiguration;
import com.sytalin.core.iapi.view.spreadsheet.QInternalFullProjection;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.iapi.QInternalItem;
import com.subx.general.core.api.property.IHasName;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.api.xml.XMLTagFactory;
import com.subx.general.core.iapi.XCloneContext;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.util.ObjectUtilities;
import com.subx.general.core.iapi.util.StringUtilities;
import com.subx.general.core.iapi.xml.XMLListTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class DataCategoryConfiguration extends ImportCategoryConfiguration<DataCategoryConfiguration>
									   implements QDataItemCategoryConfiguration {
	public static final String DEFAULT_DATA_CATEGORY_NAME = Messages.getString("DataCategoryConfiguration_DefaultDataCategoryName");

	/**
	 * Null until items are added or restored; getDataItems treats null as an empty list, and
	 * realize treats it as nothing to build.
	 */
	private List<DataItemConfiguration> dataItems;

	@Override
	public List<SummarizedField> getDataItems() {
		// Builds a new list of the wrapped fields on each call, so changes to it do not reach this
		// configuration.
		return dataItems == null ? Collections.emptyList() : dataItems.stream().map(DataItemConfiguration::getSummarizedField).collect(Collectors.toList());
	}

	@Override
	public DataCategoryConfiguration dataItems(List<SummarizedField> fields) {
		// Replaces the whole list, so names changed on earlier items are dropped; a null argument
		// throws.
		this.dataItems = fields.stream().map((f) -> new DataItemConfiguration().field(f)).collect(Collectors.toList());
		return this;
	}

	@Override
	public DataCategoryConfiguration addDataItem(SummarizedField field) {
		if (dataItems == null)
			dataItems = new ArrayList<>();
		dataItems.add(new DataItemConfiguration().field(field));
		return this;
	}

	protected DataItemConfiguration getDataItemConfiguration(int index) {
		// Valid indices run from 0 to size - 1; a null list has none, and any other index raises a
		// RuntimeException.
		if (dataItems == null || index < 0 || index >= dataItems.size())
			throw new RuntimeException("Index out of bounds: " + index + " is not applicable for a data item list of " +
					getDataItems().size());

		return dataItems.get(index);
	}

	@Override
	public DataCategoryConfiguration changedDataItemName(int index, String name) {
		getDataItemConfiguration(index).changedName(name);
		return this;
	}

	@Override
	public boolean isDataItemNameChanged(int index) {
		return getDataItemConfiguration(index).isNameChanged();
	}

	@Override
	public String getDataItemName(int index) {
		return getDataItemConfiguration(index).getName();
	}

	@Override
	public String getDefaultCategoryName() {
		return DEFAULT_DATA_CATEGORY_NAME;
	}

	@Override
	public QCategory realize() {
		if (dataItems == null || dataItems.isEmpty())
			return null;

		// Items are created from the fields in list order, which the renaming loop below relies on
		// to pair item i with dataItems entry i.
		QCategory category = QDataItemCategory.cFactory.create(getDataItems()).getCategory();
		category.set(QInternalFullProjection.categoryAxisHint, axisHint);

		// The predicate accepts a name only if no item of the new category already has it,
		// ignoring case, so the category name is kept apart from its item names.
		String catName = StringUtilities.nextLegalName(getCategoryName(), true, name -> category.getItems().stream()
				.map(IHasName.Single::getName)
				.noneMatch(n -> n.equalsIgnoreCase(name)));
		category.setName(catName);

		// Only items the user renamed get a forced name; the rest keep the name the factory gave
		// them.
		for (int i = 0; i < dataItems.size(); ++i)
			if (dataItems.get(i).isNameChanged())
				((QInternalItem) category.getItemAt(i)).forceName(dataItems.get(i).getName());

		return category;
	}

	/**
	 * The deprecated name tag is handled when reading, where it sets the category name.
	 */
	private static final XMLTag NAME_TAG = XMLTagFactory.createStringTag("name").deprecate();
	private static final XMLTag DATA_ITEMS_TAG = new XMLListTag("data-items", DataItemConfiguration.class);

	@Override
	public List<XMLTag> getXMLTags() {
		List<XMLTag> tags = super.getXMLTags();
		tags.add(DATA_ITEMS_TAG);
		tags.add(NAME_TAG);
		return tags;
	}

	@Override
	public Object getXMLTagValue(XMLTag tag) throws InvalidTagException {
		// The stored list itself is returned, not a copy.
		if (tag == DATA_ITEMS_TAG)
			return dataItems;
		return super.getXMLTagValue(tag);
	}

	@Override
	public void setXMLTagValue(XMLTag tag, Object value) throws InvalidTagException {
		if (tag == NAME_TAG)
			changedCategoryName((String) value);
		else if (tag == DATA_ITEMS_TAG)
			dataItems = (List<DataItemConfiguration>) ObjectUtilities.cast(value);
		else
			super.setXMLTagValue(tag, value);
	}

	@Override
	public QDataItemCategoryConfiguration changedSource(IAggregatedDataSource source) {
		// Each field is copied into the new source in list order, and items without a field are
		// skipped. The first field that cannot be copied throws MissingFieldException, and items
		// handled before it keep their new fields.
		if (dataItems != null)
			dataItems.stream().filter(di -> di.getSummarizedField() != null).forEach(di -> {
				SummarizedField copy = di.getSummarizedField().createCopyIn(source);
				if (copy != null)
					di.field(copy);
				else
					throw new MissingFieldException(Messages.getString("DataCategoryConfiguration.IncompatibleSourceMsg"));
			});
		return this;
	}

	@Override
	public DataCategoryConfiguration clone() {
		// end runs in finally, so the clone context is closed even if cloning fails.
		XCloneContext.cInstance.begin();
		try {
			DataCategoryConfiguration clone = (DataCategoryConfiguration) XCloneContext.cInstance.clone(this, super.clone());
			// The clone gets its own list from CollectionUtilities.deepClone in place of the
			// reference copied from this object.
			clone.dataItems = dataItems == null ? null : CollectionUtilities.deepClone(dataItems);
			return clone;
		} finally {
			XCloneContext.cInstance.end();
		}
	}
}
