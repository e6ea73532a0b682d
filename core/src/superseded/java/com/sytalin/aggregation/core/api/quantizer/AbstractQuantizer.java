/*
 * Holds the sort order common to every quantizer, answers false to auto-summarizing, and starts
 * the chain of XML tag handling that subclasses extend. getXMLTags builds a new list holding the
 * sort tag for subclasses to append to. Any tag not matched along the chain ends here with an
 * InvalidTagException. isEquivalent requires the same runtime class and an equal sort, which lets
 * subclass overrides cast the other quantizer to their own type.
 */
package com.sytalin.aggregation.core.api.quantizer;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.xml.XMLEnumTag;
import com.subx.general.data.core.api.Sort;

import java.util.List;

/** 
 *  Base class for quantizer implementations.
 */
public abstract class AbstractQuantizer implements IQuantizer
{
	protected Sort sort = Sort.Ascending;

	
	protected AbstractQuantizer() 
	{
		//default constructor
	}

	protected AbstractQuantizer(Sort initialSort)
	{
		sort = initialSort;
	}

	@Override
	public boolean canAutoSummarize(IAggregationField field)
	{
		return false;
	}
	
	@Override
	public Sort getSort ()
	{
		return sort;
	}
	

	private static final XMLTag sSortTag = new XMLEnumTag ("sort", Sort.class, Sort.None);


	public List<XMLTag> getXMLTags() 
	{
		List<XMLTag> tags = CollectionUtilities.createArrayList ();
		
		tags.add (sSortTag);
			
		return tags;
	}


	public Object getXMLTagValue (XMLTag tag) 
	{
		if (tag == sSortTag) 
		{
			return sort;
		}
		else
		{
			// The else branches of subclasses reach this point for tags that no class claims.
			throw new InvalidTagException (this, tag);
		}
	}
	


	public void setXMLTagValue (XMLTag tag, Object value) 
	{
		if (tag == sSortTag) 
		{
			sort = (Sort) value;
		}
		else
		{
			throw new InvalidTagException (this, tag);
		}
	}


	/* (non-Javadoc)
	 * @see com.sytalin.aggregation.core.api.IQuantizer#isEquivalent(com.sytalin.aggregation.core.api.IQuantizer)
	 */
	@Override
	public boolean isEquivalent(IQuantizer other) {
		// Returns true at once for the same object.
		if (other == this)
			return true;
		
		// Quantizers of different classes are never equivalent, even with equal sorts. A null
		// argument fails here with a NullPointerException.
		if (other.getClass() != this.getClass())
			return false;
		
		final AbstractQuantizer o = (AbstractQuantizer) other;
		
		return o.sort.equals(this.sort);
	}
}
