package com.sytalin.aggregation.core.api.quantizer;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.internal.matrix.Properties;
import com.sytalin.aggregation.core.internal.sql.Constants;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.xml.XMLEnumTag;
import com.subx.general.data.core.api.Sort;

import java.util.ArrayList;
import java.util.List;

/**
 * An abstract implementation of a quantizer.
 * 
 * <p>
 * This class contains common code for many quantizer implementations. Some
 * quantizer implementations contain more properties, but this layout is
 * typically easier because all quantizers require a sort.
 * 
 * 
 */
public abstract class AbstractQuantizer implements IQuantizer {
	/**
	 * The sort for the Quantizer.
	 */
	protected Sort sort = Sort.None;

	/**
	 * Basic constructor.
	 */
	protected AbstractQuantizer() {
		/* Empty */
	}

	/**
	 * Advanced constructor.
	 * 
	 * @param sort
	 *            The sort (ascending, descending, or none).
	 */
	protected AbstractQuantizer(Sort sort) {
		// No null check is made here. hashCode tolerates a null sort.
		this.sort = sort;
	}

	/**
	 * Get the flag that says we can add a quantizer that automatically
	 * summarizes the data.
	 * 
	 * @param field
	 *            The field whose value should be quantized.
	 * @return True if a summary can be added to the qualifier for the
	 *         quantizer.
	 */
	@Override
	public boolean canAutoSummarize(IAggregationField field) {
		// No summary is offered by default. Subclasses that support it override this.
		return false;
	}

	/**
	 * Get the sort for the Quantizer.
	 * 
	 * @return The sort (ascending, descending, or none).
	 */
	@Override
	public Sort getSort() {
		return sort;
	}

	/**
	 * Get the label from the numeric format.
	 * 
	 * @param field
	 *            The aggregated data field (not the qualifier!) being
	 *            quantized, if required.
	 * @param value
	 *            The value.
	 * @return The display value.
	 */
	@Override
	public final String getQuantizedValueLabel(IAggregationField field, Object value) {
		// This method is final so that values Properties.isNull reports always get the empty item
		// name. Subclasses never receive them in getNonEmptyQuantizedValueLabel.
		return Properties.isNull(value) ? Constants.cEmptyItemName : getNonEmptyQuantizedValueLabel(field, value);
	}

	/**
	 * Get the label from the numeric format.
	 * 
	 * @param field
	 *            The aggregated data field (not the qualifier!) being
	 *            quantized, if required.
	 * @param value
	 *            The value.
	 * @return The display value.
	 */
	abstract protected String getNonEmptyQuantizedValueLabel(IAggregationField field, Object value);

	/**
	 * Sort.None is passed to the tag as its default, matching the field's initial value.
	 */
	private static final XMLTag sSortTag = new XMLEnumTag("sort", Sort.class, Sort.None);

	/**
	 * Get the list of valid XML tags.
	 * <p>
	 * Default implementation includes the sort. If subclasses overwrite this,
	 * they must add these or the equivalents in.
	 * 
	 * @return The list of valid XML tags.
	 */
	public List<XMLTag> getXMLTags() {
		// Each call builds a new mutable list, so subclasses can append their tags without
		// affecting other instances.
		List<XMLTag> tags = new ArrayList<XMLTag>();
		tags.add(sSortTag);
		return tags;
	}

	/**
	 * Get an XML tag value of a specific tag.
	 * <p>
	 * This class recognizes that this class includes the sort. Subclasses using
	 * other tags must check for tags before if these are used too.
	 * <p>
	 * 
	 * @param tag
	 *            The tag the subclass laid out.
	 * @return The value for the tag.
	 */
	public Object getXMLTagValue(XMLTag tag) {
		if (tag == sSortTag) {
			return sort;
		} else {
			// This is the end of the chain: a tag that no class in the hierarchy claimed is
			// rejected here.
			throw new InvalidTagException(this, tag);
		}
	}

	/**
	 * Set an XML tag value of a specific tag.
	 * 
	 * <p>
	 * This class recognizes the sort; any other tag is rejected.
	 * 
	 * @param tag
	 *            The tag the subclass laid out.
	 * @param value
	 *            The value for the tag.
	 */
	public void setXMLTagValue(XMLTag tag, Object value) {
		if (tag == sSortTag) {
			this.sort = (Sort) value;
		} else {
			throw new InvalidTagException(this, tag);
		}
	}

	/**
	 * Determine if two quantizers are functionally the same.
	 * <p>
	 * This calls equals.
	 * 
	 * @param other
	 *            This other quantizer.
	 * @return True if essentially equal.
	 */
	@Override
	public boolean isEquivalent(IQuantizer other) {
		// Equivalence is plain equality, so subclass equals defines what counts as functionally
		// the same.
		return equals(other);
	}

	/**
	 * Provide a default hashcode.
	 * <p>
	 * The implementation combines the hashcode of the class and its sort.
	 * <p>
	 * 
	 * @return The hashcode.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The class hash is included so quantizer types with the same sort hash apart, in line
		// with the exact class check in equals.
		result = prime * result + getClass().hashCode();
		result = prime * result + (sort == null ? 0 : sort.hashCode());
		return result;
	}

	/**
	 * Verify equality of subclasses.
	 * <p>
	 * The implementation just checks if the sorts are the same and that if the
	 * class matches.
	 * 
	 * @param obj
	 *            The other quantizer.
	 * @return True if it can be determined that the two are equal. False
	 *         otherwise.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The exact class check, rather than instanceof, keeps a subclass from ever equalling its
		// parent. Subclass equals methods rely on it for their casts.
		if (getClass() != obj.getClass()) {
			return false;
		}
		AbstractQuantizer other = (AbstractQuantizer) obj;

		// Sort values are compared by reference, which is sufficient for enum constants.
		return this.sort == other.sort;
	}
}
