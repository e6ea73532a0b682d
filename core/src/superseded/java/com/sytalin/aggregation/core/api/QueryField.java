/*
 * Base for query fields that wrap one aggregation field and move it through the XML tag interface.
 * Subclasses append to getXMLTags and override the tag accessors, passing unknown tags down to
 * these versions. These handle only the field tag and throw InvalidTagException for any other.
 * createCopyIn lets each subclass rebuild itself against another data source.
 */
package com.sytalin.aggregation.core.api;

import com.subx.general.core.api.factory.IFactoryRegistry;
import com.subx.general.core.api.xml.IXMLable;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.xml.XMLObjectTag;

import java.util.List;

public abstract class QueryField implements IXMLable
{
    /**
     * Shared registry used to create query fields by factory name.
     */
    public final static IFactoryRegistry<QueryField> cRegistry = new QueryFieldRegistry();

    IAggregationField field;

    protected QueryField()
    {
        this( null );
    }

    protected QueryField( IAggregationField field )
    {
        this.field = field;
    }

    public IAggregationField getField()
    {
        return field;
    }

    /**
     * Tags are matched by reference in the accessors below, so this exact static instance must be
     * the one used.
     */
    private final static XMLTag sFieldTag = XMLObjectTag.createGlobalObjectTag( "field", IAggregationField.cRegistry );

    @Override
    public List<XMLTag> getXMLTags()
    {
        // A new mutable list is built on each call so that subclasses can append their own tags to
        // it.
        List<XMLTag> tags = CollectionUtilities.createArrayList();
        tags.add( sFieldTag );
        return tags;
    }

    @Override
    public Object getXMLTagValue( XMLTag tag )
    {
        if ( tag == sFieldTag )
        {
            return field;
        }
        throw new InvalidTagException( this, tag );
    }

    @Override
    public void setXMLTagValue( XMLTag tag, Object value )
    {
        if ( tag == sFieldTag )
        {
            field = (IAggregationField) value;
        }
        else
        {
            throw new InvalidTagException( this, tag );
        }
    }

    public abstract QueryField createCopyIn( IAggregatedDataSource ds );
}
