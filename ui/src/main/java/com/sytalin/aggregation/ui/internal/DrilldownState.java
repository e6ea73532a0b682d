package com.sytalin.aggregation.ui.internal;

import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataItem;
import com.sytalin.aggregation.core.api.matrix.QDataItemCategory;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.internal.matrix.AggregationMatrix;
import com.sytalin.engine.iapi.QInternalCategory;
import com.sytalin.engine.iapi.QInternalItem;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.subx.general.core.api.region.XCoordinate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Snapshot of the drilldown context for one cell coordinate. Instances are built only through
 * getState.
 */
public class DrilldownState {
	
	protected QDataItemCategory dataItemCategory;
	protected List<QQuantizedCategory> quantizedCategories;
	protected QDataItem selectedDataItem;
	protected XQualifierTerm qualifier;
	protected Map<QQuantizedCategory, QInternalItem> quantizedItems;
	protected IAggregationTable table;
	protected QAggregationMatrix aggMatrix;
	protected List<QuantizedField> quantizedFields;
	protected List<SummarizedField> dataFields;
	protected XQualifierTerm calculatedQualifier;
	
	private DrilldownState() {
		
	}
	
	public QDataItemCategory getDataItemCategory() {
		return dataItemCategory;
	}
	
	public List<QQuantizedCategory> getQuantizedCategories() {
		return quantizedCategories;
	}
	
	public QuantizedField getQuantizedField(QQuantizedCategory qc) {
		return qc.getQuantizedField(aggMatrix);
	}
	
	/**
	 * Return the selected data item as a QDataItem from the DIC, 
	 * may or may not be an actual field on the table.  
	 */
	public QDataItem getSelectedDataItem() {
		return selectedDataItem;
	}
	
	public XQualifierTerm getQualifier() {
		return qualifier;
	}
	
	public Map<QQuantizedCategory, QInternalItem> getQuantizedItems() {
		return quantizedItems;
	}
	
	public IAggregationTable getTable() {
		return table;
	}

	/**
	 * Returns null when there is no drilldown: no root table or row field, no data item category,
	 * an axis item that is not a quantized value item, or no matching data item.
	 */
	public static DrilldownState getState(QInternalMatrix matrix, XCoordinate coordinate) {
		
		QAggregationMatrix aggMatrix = matrix.getInterface(QAggregationMatrix.class);
		
		if (aggMatrix.getRootTable() == null || aggMatrix.getRootTable().getRowField() == null)
			return null; //if a table hasn't been added, there can be no drilldown
		
		// Assumes the matrix interface is an AggregationMatrix; any other implementation fails the
		// cast.
		QDataItemCategory dic = ((AggregationMatrix) aggMatrix).getDataItemCategory(true).orElse(null);
		
		if (dic == null)
			return null;
		
		DrilldownState state = new DrilldownState();
		state.aggMatrix = aggMatrix;
		state.table = aggMatrix.getRootTable();
		state.dataItemCategory = dic;
		state.quantizedItems = new HashMap<QQuantizedCategory, QInternalItem>();
		state.selectedDataItem = null;
		
		//find all quantized categories whose parent fields match this table
		//either the datasource matches, or the field matches
		state.quantizedCategories = aggMatrix.getAllQuantizedCategories().stream().filter(qc->{
			// The data source is compared by identity. A category is also kept when its field
			// resolves against this matrix.
			return qc.getDataSource() == aggMatrix.getDataSource()
					|| qc.getQuantizedField(aggMatrix) != null;
		}).collect(Collectors.toList());
		
		state.qualifier = aggMatrix.getQualifier();
		
		// The coordinate must carry a dimension value for every category of the matrix.
		for (int axis = 0 ; axis < matrix.getCategories().size(); axis++) {
						
			QInternalCategory category = matrix.getCategoryAt(axis);
			int index = coordinate.getDimensionValue(axis);
			QInternalItem item = category.getItemAt(index);
			
			if (dic.getCategory() != category) {
				
				//if it's not the data item category, it MUST be a qoCategory
				//also if it's item index is greater than 0, i.e. not all quantized items
				boolean found = false;
				for (QQuantizedCategory qc : state.quantizedCategories) {
					
					// Only the first quantized category on this axis is used; the loop breaks
					// after it.
					if (qc.getCategory() != category) continue;
					
					//if it's not a [value] item, give up
					if (!qc.isQuantizedItem(item)) {
						return null;
					}
					
					found = true;
					state.quantizedItems.put(qc, item);
					break;
				}
				
				//If we didn't find a matching quantized category, give up, but only
				//if it's not the [All] item
				if (!found) {
					// Index 0 is taken as the [All] item, so an unmatched axis is allowed only
					// there.
					if (item.getItemIndex() > 0)
						return null;
				}
				
				
			}
			
			//if it's the data item category, see if the selected item is a table item
			 else {	
				 
				// There is no break, so if several data items share the item, the last one wins.
				for (QDataItem di : dic.getDataItems(aggMatrix)) {
					if (di.getItem() == item) {
						state.selectedDataItem = di;
					}
				}
			}
		}
		
		//The only way to have a null data item is if the selected data item was
		// selected using drag and drop and not drilldown 
		// or drilldown led to a calculated data item
		if (state.selectedDataItem == null) return null;
		
		return state;
	}

	/**
	 * getState never sets quantizedFields, dataFields or calculatedQualifier; they stay null until
	 * their setters are called.
	 */
	public List<QuantizedField> getQuantizedFields() {
		return quantizedFields;
	}

	public void setQuantizedFields(List<QuantizedField> quantizedFields) {
		this.quantizedFields = quantizedFields;
	}

	public List<SummarizedField> getDataFields() {
		return this.dataFields;
	}

	public void setDataFields(List<SummarizedField> dataFields) {
		this.dataFields = dataFields;
	}

	public XQualifierTerm getCalculatedQualifier() {
		return calculatedQualifier;
	}

	public void setCalculatedQualifier(XQualifierTerm calculatedQualifier) {
		this.calculatedQualifier = calculatedQualifier;
	}
}
