/*
 * Adapts a QCategory to QPrimaryKeyCategory when its QQuantizedCategory view has at least one
 * primary-key field. getAllInterfaces and adapt both test canAdapt, so a category advertises the
 * interface exactly when adapt can supply it. The wrapper Impl derives key column names, types and
 * label from the category's quantized field, and its equality follows the wrapped category.
 */
package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.core.internal.PrimaryKeyLabelQuantizer;
import com.sytalin.aggregation.core.internal.sql.SQLMultiplePrimaryKeyField;
import com.sytalin.datalink.core.api.QPrimaryKeyCategory;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QMatrix;
import com.subx.general.core.api.adaptable.AdaptableUtilities;
import com.subx.general.core.api.adaptable.IAdapter;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.data.core.api.DataType;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PrimaryKeyImportCategoryAdapter implements IAdapter {


	@Override
	public Set<Class<?>> getAllInterfaces(Object object) {
		// Yields a one-element set holding QPrimaryKeyCategory for a qualifying category, and an
		// empty set for anything else, including an object that is not a category.
		return CollectionUtilities.restrict(Stream.of(object), QCategory.class)
				.map(cat -> cat.getInterface(QQuantizedCategory.class))
				.filter(PrimaryKeyImportCategoryAdapter::canAdapt)
				.map(ignored -> QPrimaryKeyCategory.class)
				.collect(Collectors.toSet());
	}

	@Override
	public <T> T adapt(Object object, Class<T> clazz) {
		// Any other requested class or object type gets null.
		if (clazz == QPrimaryKeyCategory.class && object instanceof QCategory) {
				QQuantizedCategory cat = AdaptableUtilities.getInterface(object, QQuantizedCategory.class);
				if (canAdapt(cat)) {
					return clazz.cast(new Impl(cat));
				}
		}
		return null;
	}

	private static boolean canAdapt(QQuantizedCategory cat) {
		// Null-safe; true as soon as any of the category's quantized fields is a primary key.
		return (cat != null && cat.getAllQuantizedFields().stream().anyMatch(qf -> qf.getField().isPrimaryKey()));
	}

	private static class Impl implements QPrimaryKeyCategory {

		public Impl(QQuantizedCategory cat) {
			category = cat;
		}
		
		
		private QQuantizedCategory category;

		@Override
		public QCategory getCategory() {
			return category.getCategory();
		}

		@Override
		public boolean canChangeItems() {
			return !category.isReadOnly();
		}

		@Override
		public List<String> getPrimaryKeyColumnNames() {
			IAggregationField field = category.getQuantizedField().getField();
			// A multi-column key field gives its own column names; any other field counts as one
			// key column named by its label, giving a one-element list.
			return field instanceof SQLMultiplePrimaryKeyField ? ((SQLMultiplePrimaryKeyField)field).getColumnNames() :
				Collections.singletonList(field.getLabel());
		}

		@Override
		public List<DataType> getPrimaryKeyDataTypes() {
			IAggregationField field = category.getQuantizedField().getField();
			// Built the same way as getPrimaryKeyColumnNames, so names and types line up by index.
			return  field instanceof SQLMultiplePrimaryKeyField ? ((SQLMultiplePrimaryKeyField)field).getColumnTypes() :
				Collections.singletonList(field.getType());
		}

		@Override
		public String getPrimaryLabelColumnName() {
			IQuantizer quantizer = category.getQuantizedField().getQuantizer();
			// Only a PrimaryKeyLabelQuantizer carries a label field; any other quantizer gives
			// null.
			return quantizer instanceof PrimaryKeyLabelQuantizer ?
					  		((PrimaryKeyLabelQuantizer)quantizer).getLabelField().getLabel() :
					  			null;
		}

		@Override
		public boolean isPrimaryKeyIn(QMatrix matrix) {
			// Finds the field this category uses in the aggregation matrix behind the given
			// matrix; when there is none the answer is false.
			QAggregationMatrix aMatrix = QAggregationMatrix.getAggregationMatrix(matrix);
			QuantizedField fld = category.getQuantizedField(aMatrix);
			return fld != null && fld.getField().isPrimaryKey();
		}

		@Override
		public boolean isImported() {
			return true;
		}

		@Override
		public int hashCode() {
			// Follows equals: 31 * 1 plus the category's hash, or just 31 when the category is
			// null.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((category == null) ? 0 : category.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			// Equal only to another Impl around an equal category, so two adapters for one
			// category compare equal.
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Impl other = (Impl) obj;
			if (category == null) {
				if (other.category != null)
					return false;
			} else if (!category.equals(other.category))
				return false;
			return true;
		}



	}
		
}
