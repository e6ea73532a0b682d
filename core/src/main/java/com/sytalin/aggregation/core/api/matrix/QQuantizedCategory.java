package com.sytalin.aggregation.core.api.matrix;

import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.internal.matrix.QuantizedCategory;
import com.sytalin.engine.api.QGroup;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QNode;

import java.util.List;

/**
 * A data import category built on a quantized field, with grouping fields forming nested levels
 * and item descriptor fields describing items.
 */
public interface QQuantizedCategory extends QDataImportCategory {

	/**
	 * Shared instance of QuantizedCategory.Factory.
	 */
	public static final Factory cFactory = new QuantizedCategory.Factory();

	interface Factory {
		QQuantizedCategory create(QuantizedField quantizedField);
	}

	/**
	 * Declared as Object; a real item value equal to this string would also be equal to it under
	 * equals.
	 */
	public static final Object cNullItemMarkerValue = "__NULL__";

	public QuantizedField getQuantizedField();
	
	public QuantizedField getQuantizedField(QAggregationMatrix matrix);

	public List<QuantizedField> getAllQuantizedFields();

	public boolean canSetQuantizedField();
	
	/**
	 * Check if auto-summarization can be performed.
	 * Method returns true in situations when the source category
	 * has local quantizers or user-defined numeric formats.
	 * @return true if can be performed, false otherwise
	 */
	public boolean canAutoSummarize();

	public void setQuantizedField(QuantizedField f, boolean copyOldQuantizerIfCompatible);

	public void update();

	boolean canUpdate();

	/**
	 * Unlike the data category super class interface, the quantized category
	 * may be removed irrespective of which connections use it.  Setting this to false
	 * would prevent removal of the category by the engine
	 */
	boolean canUnlink();

	/**
	 * This method should not be used for somewhat incomplete grouping fields, meaning
	 * if a grouping hierarchy was created.  It adds the first grouping field
	 * @param f grouping field
	 * @return true if the grouping field can be added
	 */
	public boolean canAddGroupingField(QuantizedField f);

	/**
	 * This method will add a grouping column to the quantized category.
	 * Please use this method to create initial grouping hierarchy, but for
	 * further grouping levels use {@link #canAddGroupingField(QGroup, QuantizedField)}
	 * and {@link #addGroupingField(QGroup, QuantizedField)}.
	 * Should not be used with field, which refer to another summarized category.
	 *
	 * @param f field to add to the groupings
	 */
	public void addGroupingField(QuantizedField f);

	/**
	 * Add grouping field to connection. This method is extension of {@link #addGroupingField(QuantizedField)}
	 * which allows adding additional grouping level.
	 * Should not be used with field, which refer to another summarized category.
	 *
	 * @param group grouping level group
	 * @param field field to add to the groupings
	 */
	public void addGroupingField(QGroup group, QuantizedField field);

	/**
	 * Check if new grouping field can be added to the source connection.
	 *
	 * @param group grouping level group
	 * @param field new grouping field
	 * @return <b>true</b> if field can be added as grouping at desired level,
	 * <b>false</b> if field <b>cannot</b> be added at desired level
	 */
	public boolean canAddGroupingField(QGroup group, QuantizedField field);

	/**
	 * Set the grouping field on the given group level.
	 * Method assumes that group is already present withing the source connection
	 * hierarchy.
	 * <p>
	 * If the grouping level contains some grouping field, it will be replaced.
	 * Be aware, that attempting to replace base grouping level ({@link #getGroupings()})
	 * will cause exception, because root structure cannot be changed.
	 * </p>
	 * @param group   group on grouping level
	 * @param grouping grouping field to set
	 */
	public void setGroupingField(QGroup group, QuantizedField grouping);

	/**
	 * Pair with setGroupingField; per its contract the base grouping level cannot be replaced.
	 */
	public boolean canSetGroupingField(QGroup group);

	/**
	 * Determine if grouping level can be removed.
	 * Base grouping level cannot be removed.
	 * Also nested grouping levels, which are the source for
	 * different category cannot be removed.
	 *
	 * @param group grouping level to be removed
	 * @return <b>true</b> is grouping level can be removed,
	 * <b>false</b> if grouping level cannot be removed
	 */
	public boolean canRemoveGroupingLevelFor(QGroup group);

	/**
	 * Remove grouping level and all groups contained in it from the source
	 * connection.
	 * Base grouping level cannot be removed.
	 *
	 * @param group grouping level to remove
	 */
	public void removeGroupingLevelFor(QGroup group);

	/**
	 * Determine if new item descriptor field can be added to the source connection.
	 *
	 * @param field new item descriptor field
	 * @return <b>true</b> if field can be added as item descriptor,
	 * <b>false</b> if field <b>cannot</b> be added
	 */
	public boolean canAddItemDescriptorField(SummarizedField field);

	/**
	 * Adds an item descriptor field to the category.
	 *
	 * @param field		   descriptor field
	 */
	public void addItemDescriptorField(SummarizedField field);

	/**
	 * Determines if the given item descriptor can be removed.
	 *
	 * @param field item descriptor
	 * @return true if descriptor can be removed
	 */
	public boolean canRemoveItemDescriptorField(SummarizedField field);

	/**
	 * Removes item descriptor field from category.
	 *
	 * @param field descriptor field
	 */
	public void removeItemDescriptorField(SummarizedField field);

	/**
	 * Determines if the given item descriptor can be edited.
	 *
	 * @param field formatted field
	 * @return true if descriptor can be edited
	 */
	public boolean canModifyItemDescriptorField(SummarizedField field);

	/**
	 * Change field summarizer for an existing descriptor field.
	 *
	 * @param field		   field
	 * @param summarizer field summarizer
	 */
	public void setItemDescriptorField(SummarizedField field, ISummarizer summarizer);

	boolean isQuantizedItem(QItem item);

	Object getQuantizedItemValue(QItem item);

	boolean isCaseSensitive();

	/**
	 * The base grouping level named by setGroupingField and removeGroupingLevelFor, which can be
	 * neither replaced nor removed.
	 */
	public List<QuantizedField> getGroupings();
	
	public QuantizedField getFieldForGroup(QNode n);

	public QQuantizedCategoryConfiguration getConfiguration();
	
	public SummarizedField getFieldForItemDescriptor(String name);
	
	public List<SummarizedField> getItemDescriptorFields();

	/**
	 * Get read only flag
	 *
	 * @return read only flag
	 */
	boolean isReadOnly();

	/**
	 * Are we in the state to set a read only flag
	 *
	 * @return can we set it
	 */
	boolean canSetReadOnly();

	/**
	 * Set a read only flag
	 *
	 * @param readOnly new value.
	 */
	void setReadOnly(boolean readOnly);
}
