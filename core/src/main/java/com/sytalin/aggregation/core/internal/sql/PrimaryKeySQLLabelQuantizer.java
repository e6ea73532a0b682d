package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.sql.XSQLQuantizer;
import com.sytalin.aggregation.core.internal.PrimaryKeyLabelQuantizer;
import com.subx.general.data.core.api.Sort;

/**
 * A quantizer strategy for primary-key labeling.<p>
 *
 * In this case, we assume the keys have no custom sort-order - i.e.
 * the normal sort order of the foreign table is the presentation
 * sort we want in the view.
 */
public class PrimaryKeySQLLabelQuantizer extends PrimaryKeyLabelQuantizer implements SQLQuantizer {
	public static IQuantizer.Factory<PrimaryKeySQLLabelQuantizer> FACTORY = new PrimaryKeySQLLabelQuantizer.Factory();

	public static class Factory implements XSQLQuantizer.Factory<PrimaryKeySQLLabelQuantizer> {
		public PrimaryKeySQLLabelQuantizer create() {
			return new PrimaryKeySQLLabelQuantizer();
		}

		public boolean created(Object obj) {
			// Exact class match, so instances of subclasses are not reported as made by this
			// factory; a null argument throws.
			return obj.getClass() == PrimaryKeySQLLabelQuantizer.class;
		}

		public Class<? extends PrimaryKeySQLLabelQuantizer> getProducedType() {
			return PrimaryKeySQLLabelQuantizer.class;
		}

		public String getLabel() {
			return Messages.getString("PrimaryKeySQLLabelQuantizer_Label"); //$NON-NLS-1$
		}
	}

	public PrimaryKeySQLLabelQuantizer() {
	}

	public PrimaryKeySQLLabelQuantizer(IAggregationField field) {
		super(field);
	}

	/**
	 * The requested sort is not carried over, and the copy holds only the current label field.
	 * This fits the assumption that keys follow the foreign table's natural order.
	 */
	public PrimaryKeySQLLabelQuantizer createCopy(Sort newSort) {
		return new PrimaryKeySQLLabelQuantizer(labelField);
	}

	public PrimaryKeySQLLabelQuantizer createCopy(IAggregationField labelField) {
		return new PrimaryKeySQLLabelQuantizer(labelField);
	}

	protected IQuantizer createIdentityQuantizer() {
		return new SQLIdentityQuantizer();
	}

	/**
	 * Uses the given field's SQL directly in the query.
	 */
	public String generateQuerySQL(SQLField keyField, String alias) {
		return keyField.getSQL(alias);
	}
}
