/*
 * Holds one summarized field and an optional display-name override, and exposes both to XML
 * persistence through two fixed tags. The setters return this so calls can be chained. getName
 * uses the override when one is set and otherwise falls back to the field's label. Cloning
 * replaces the field with a copy tied to the cloned form of its data source, inside one
 * clone-context bracket.
 */
package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.subx.general.core.api.SubxPublicCloneable;
import com.subx.general.core.api.xml.IXMLable;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.api.xml.XMLTagFactory;
import com.subx.general.core.iapi.XCloneContext;

import java.util.ArrayList;
import java.util.List;

public class DataItemConfiguration implements IXMLable, SubxPublicCloneable
{
    /**
     * getName calls getLabel on this whenever no changed name is set, so it must be assigned
     * first, by field() or by an XML restore. clone copes with null here.
     */
    private SummarizedField field;
    /**
     * Null means "not renamed", and both isNameChanged and getName test for it. Passing null to
     * changedName restores the field label as the name.
     */
    private String          changedName;

    public SummarizedField getSummarizedField()
    {
        return field;
    }

    public DataItemConfiguration field(SummarizedField field)
    {
        this.field = field;
        return this;
    }

    public boolean isNameChanged() { return changedName != null; }

    public String getName()
    {
        // Example: with label "Revenue" and no override this returns "Revenue"; after
        // changedName("Sales") it returns "Sales".
        return changedName == null ?
               field.getLabel() : changedName;
    }

    public DataItemConfiguration changedName(String changedName)
    {
        this.changedName = changedName;
        return this;
    }

    /**
     * The value accessors compare tags by identity (==), so each tag must be this single shared
     * static instance.
     */
    private static final XMLTag FIELD_TAG = XMLTagFactory.createObjectTag("field",
                                                                          SummarizedField.class,
                                                                          false);
    private static final XMLTag CHANGED_NAME_TAG = XMLTagFactory.createStringTag("changed-name");

    @Override
    public List<XMLTag> getXMLTags()
    {
        // Builds a new list on each call, so a caller that changes it affects no other call.
        List<XMLTag> tags = new ArrayList<>();
        tags.add(FIELD_TAG);
        tags.add(CHANGED_NAME_TAG);
        return tags;
    }

    @Override
    public Object getXMLTagValue(XMLTag tag) throws InvalidTagException
    {
        // The match is by reference. Any other tag throws InvalidTagException, even one with the
        // same name created elsewhere.
        if (tag == FIELD_TAG)
        {
            return field;
        }
        else if (tag == CHANGED_NAME_TAG)
        {
            return changedName;
        }
        else
        {
            throw new InvalidTagException(this, tag);
        }
    }

    @Override
    public void setXMLTagValue(XMLTag tag,
                               Object value)
        throws InvalidTagException
    {
        if (tag == FIELD_TAG)
        {
            field = (SummarizedField) value;
        }
        else if (tag == CHANGED_NAME_TAG)
        {
            changedName = (String)value;
        }
        else
        {
            throw new InvalidTagException(this, tag);
        }
    }

    @Override
    public DataItemConfiguration clone()
    {
        // The shallow clone and the lookup of the source's clone happen inside one begin/end
        // bracket of the shared context. The finally block closes the bracket even when cloning
        // throws.
        XCloneContext.cInstance.begin();

        try
        {
            // super.clone gives a shallow copy, which the context records against this.
            // changedName is an immutable String and can stay shared.
            DataItemConfiguration clone = (DataItemConfiguration) XCloneContext.cInstance.clone(this,
                                                                                                super.clone());
            // Replaces the shared field with a copy made in the cloned counterpart of its data
            // source, fetched from the context with the true flag. A null field stays null.
            clone.field = field == null ? null :
                          field.createCopyIn(XCloneContext.cInstance.getCloned(field.getField().getSource(),
                                                                                                       true));
            return clone;
        }
        catch(CloneNotSupportedException e)
        {
            // Wrapping the checked exception lets clone() declare no checked exceptions.
            throw new RuntimeException(e);
        }
        finally
        {
            XCloneContext.cInstance.end();
        }
    }
}
