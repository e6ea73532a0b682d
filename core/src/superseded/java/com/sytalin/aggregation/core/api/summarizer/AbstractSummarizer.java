/*
 * Base summarizer with no XML-saved state: it reports an empty tag list and rejects every tag read
 * or write. Subclasses therefore add their own tags and pass unknown ones up. Labels fill the
 * subclass format with the target field's label.
 */
package com.sytalin.aggregation.core.api.summarizer;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.Printf;
import com.subx.general.core.iapi.collection.CollectionUtilities;

import java.util.List;

public abstract class AbstractSummarizer implements ISummarizer
{
	public List<XMLTag> getXMLTags()
		{
		return CollectionUtilities.createArrayList();
		}
		
	public Object getXMLTagValue(XMLTag tag)
		{
		// Reached only for tags no subclass handled.
		throw new InvalidTagException(this, tag);
		}
	
	public void setXMLTagValue(XMLTag tag, Object value)
		{
		throw new InvalidTagException(this, tag);
		}
	
	public String getLabel(IAggregationField targetField)
		{
		return Printf.format(getLabelFormat(), new Object[]{
			targetField.getLabel() } );
		}
	
	protected abstract String getLabelFormat();
}
