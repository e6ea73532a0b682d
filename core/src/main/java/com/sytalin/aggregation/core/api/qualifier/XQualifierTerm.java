package com.sytalin.aggregation.core.api.qualifier;

import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.internal.qualifier.QualifierFactoryRegistry;
import com.sytalin.engine.api.QModel;
import com.subx.general.core.api.SubxPublicCloneable;
import com.subx.general.core.api.factory.IFactoryRegistry;
import com.subx.general.core.api.xml.IXMLable;
import com.subx.general.data.core.api.qualifier.IQualifierTerm;

import java.util.List;

/**
 * Extension of the qualifier term interface.
 * 
 * 
 */
public interface XQualifierTerm extends IQualifierTerm, SubxPublicCloneable, IXMLable {
	/**
	 * The registry for qualifier terms.
	 */
	public static final IFactoryRegistry<XQualifierTerm> cRegistry = new QualifierFactoryRegistry();

	/**
	 * Clone the qualifier tree.
	 * 
	 * @return The cloned tree.
	 */
	@Override
	public abstract XQualifierTerm clone();

	/**
	 * Get a short string representation of the qualifier term.
	 * <p>
	 * The short string format is for display purposes.
	 * 
	 * @return The qualifier term.
	 * @deprecated
	 */
	@Deprecated
	public abstract String getShortString();

	/**
	 * The qualifier contains the term.
	 * 
	 * @param term
	 *            The term.
	 * @return True if this term is or contains the specified term.
	 */
	public abstract boolean containsTerm(XQualifierTerm term);

	/**
	 * Check if this tree is equivalent to a target tree.
	 * <p>
	 * For this test to succeed, each object in the tree of the source term
	 * must be in the corresponding position of the target term. The objects
	 * themselves must also be equivalent.
	 * 
	 * @param term
	 *            The target term.
	 * @return True if it is equivalent, false otherwise.
	 */
	public abstract boolean isEquivalentTree(XQualifierTerm term);

	/**
	 * Remove the specified term from the tree.
	 * 
	 * @param term
	 *            The term.
	 * @return The root.
	 */
	public abstract XQualifierTerm removeTerm(XQualifierTerm term);

	/**
	 * Replace a term in the tree.
	 * 
	 * @param oldTerm
	 *            The term to replace.
	 * @param newTerm
	 *            The replacement term.
	 * @return The root.
	 */
	public abstract XQualifierTerm replace(XQualifierTerm oldTerm,
			XQualifierTerm newTerm);

	/**
	 * Get a copy of a qualifier term after removing boolean operations with no
	 * symbol and flattening descendent terms with exactly the same boolean
	 * operation into the same type.
	 * <p>
	 * The flattening operation should work recursively, so that the resulting
	 * tree (and any subtrees) won't be able to be flattened any further.
	 * 
	 * @return The flattened version of this qualifier term. Never null.
	 */
	public abstract XQualifierTerm cleanup();

	/**
	 * Update uuid references with current model field references.
	 * <p>
	 * Default implementation calls it on all sub terms.
	 * 
	 * @param qmodel
	 *            The Sytalin model.
	 * @param matrix
	 *            The source aggregation matrix.
	 * 
	 */
	public default void activate(QModel qmodel, QAggregationMatrix matrix) {
		// Each sub term activates itself, so a term that holds uuid references of its own must
		// override this. getTerms() must not return null, or the stream call throws. An empty list
		// makes this a no-op.
		this.getTerms().stream().forEach(term -> term.activate(qmodel, matrix));
	}

	/**
	 * Deactivate the whole tree before a uuid change in the source matrix.
	 * <p>
	 * Default implementation calls it on all sub terms.
	 * <p>
	 * 
	 * @param matrix
	 *            The source aggregation matrix.
	 */
	public default void deactivate(QAggregationMatrix matrix) {
		// This only walks the sub terms. A term that overrides activate to resolve its own
		// references needs a matching override here, or those references are left as they were
		// when the source matrix changes uuids.
		this.getTerms().stream().forEach(term -> term.deactivate(matrix));
	}

	/**
	 * Get all terms.
	 * 
	 * @return All terms.
	 */
	public abstract List<? extends XQualifierTerm> getTerms();
}
