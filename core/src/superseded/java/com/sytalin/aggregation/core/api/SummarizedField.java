/*
 * Result field that pairs an aggregation field with a summarizer and takes its label from that
 * summarizer. It adds a summarizer tag to the tags inherited from QueryField and passes any other
 * tag to the base class. createCopyIn rebinds the field to the target data source. When the
 * summarizer takes a field argument, it rebinds that argument too.
 */
package com.sytalin.aggregation.core.api;

import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.xml.XMLObjectTag;

import java.util.List;

public class SummarizedField extends ResultField
{
    ISummarizer summarizer;

    public SummarizedField()
    {
        // Leaves both the field and the summarizer null, so they can be set later through
        // setXMLTagValue.
        this( null, null );
    }

    public SummarizedField( IAggregationField field, ISummarizer summarizer )
    {
        super( field );
        this.summarizer = summarizer;
    }

    public ISummarizer getSummarizer()
    {
        return summarizer;
    }

    @Override
    public String getLabel()
    {
        // Requires the summarizer to be set, because the label is built by applying it to the
        // field.
        return summarizer.getLabel( field );
    }

    private final static XMLTag sSummarizerTag = XMLObjectTag.createGlobalObjectTag( "summarizer", ISummarizer.cRegistry );

    @Override
    public List<XMLTag> getXMLTags()
    {
        List<XMLTag> tags = super.getXMLTags();
        tags.add( sSummarizerTag );
        return tags;
    }

    @Override
    public Object getXMLTagValue( XMLTag tag )
    {
        if ( tag == sSummarizerTag )
        {
            return summarizer;
        }
        return super.getXMLTagValue( tag );
    }

    @Override
    public void setXMLTagValue( XMLTag tag, Object value )
    {
        if ( tag == sSummarizerTag )
        {
            summarizer = (ISummarizer) value;
        }
        else
        {
            super.setXMLTagValue( tag, value );
        }
    }

    @Override
    public SummarizedField createCopyIn( IAggregatedDataSource ds )
    {
        // A summarizer without a field argument is reused as it is. One with a field argument is
        // replaced by a copy bound to that field as resolved in ds.
        ISummarizer sum = summarizer;
        if ( sum instanceof IHasFieldArgumentSummarizer )
        {
            IHasFieldArgumentSummarizer sum2 = (IHasFieldArgumentSummarizer) summarizer;
            sum = sum2.createCopy( ds.resolveField( sum2.getArgumentField() ) );
        }
        return new SummarizedField( ds.resolveField( field ), sum );
    }
}
