/*
 * Builds qualifier terms for aggregation fields by delegating to the cFactory of each term
 * interface. It returns AggregationQualifierComparators.INSTANCE as the comparator registry, so
 * every caller shares one comparator list and format map.
 */
package com.sytalin.aggregation.core.api.qualifier;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.subx.general.data.core.api.qualifier.IQualifierComparatorRegistry;
import com.subx.general.data.core.api.qualifier.IQualifierFieldComparatorTerm;
import com.subx.general.data.core.api.qualifier.IQualifierGroupingTerm;
import com.subx.general.data.core.api.qualifier.IQualifierLogicalTerm;
import com.subx.general.data.core.api.qualifier.IQualifierTerm;
import com.subx.general.data.core.api.qualifier.IQualifierTermFactory;
import com.subx.general.data.core.api.qualifier.LogicalOperator;

public class QualifierTermFactory implements IQualifierTermFactory<IAggregationField> {
	
	public IQualifierGroupingTerm createGroupingTerm(boolean negated) {
		return XGroupingTerm.cFactory.create(negated);
	}

	/**
	 * Both sides are cast to XQualifierTerm, so a term of any other type fails with a
	 * ClassCastException. The left term is added before the right one, which keeps their order,
	 * and the operator is set last.
	 */
	public IQualifierLogicalTerm createLogicalTerm(IQualifierTerm lt, LogicalOperator lo, IQualifierTerm rt) {
		XLogicalQualifierTerm term = XLogicalQualifierTerm.cFactory.create();
		term.addTerm( (XQualifierTerm) lt);
		term.addTerm( (XQualifierTerm) rt);
		term.setOperator( lo );
		return term;
	}

	public IQualifierFieldComparatorTerm<IAggregationField> createFieldComparatorTerm() {
		return XComparatorQualifierTerm.cFactory.create();
	}

	@Override
	public IQualifierFieldComparatorTerm<IAggregationField> createFieldComparatorTerm(IAggregationField field) {
		return XComparatorQualifierTerm.cFactory.create(field);
	}

	public IQualifierComparatorRegistry getComparatorRegistry() {
		return AggregationQualifierComparators.INSTANCE;
	}

	public XSQLQualifierTerm createSQLQualifierTerm(String sql) {
		return XSQLQualifierTerm.cFactory.create(sql);
	}

}
