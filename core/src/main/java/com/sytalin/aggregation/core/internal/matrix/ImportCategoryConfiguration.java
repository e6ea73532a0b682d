/*
 * Base for category configurations that turn an axis hint and an optional name override into a new
 * engine category, and that persist both values through two XML tags. The SELF type parameter lets
 * setters return the concrete subclass for chaining. A subclass supplies only the default name.
 */
package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.api.matrix.QImportCategoryConfiguration;
import com.sytalin.core.iapi.view.spreadsheet.QInternalFullProjection;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.iapi.QInternalCategory;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.api.xml.XMLTagFactory;
import com.subx.general.core.iapi.util.ObjectUtilities;

import java.util.ArrayList;
import java.util.List;

public abstract class ImportCategoryConfiguration<SELF extends ImportCategoryConfiguration<SELF>>
    implements QImportCategoryConfiguration
{
    /**
     * Starts as "column" until axisHint or an XML restore changes it; realize copies it onto the
     * category.
     */
    protected String axisHint= "column";
    /**
     * Null means unrenamed, and getCategoryName then falls back to the subclass default.
     */
    protected String changedName;

    protected SELF self()
    {
        // Unchecked cast; it is correct only when a subclass binds SELF to itself, as
        // HistoryCategoryConfiguration does.
        return (SELF) ObjectUtilities.cast(this);
    }

    public SELF axisHint(String axisHint) {
        this.axisHint = axisHint;
        return self();
    }

    @Override
    public boolean isCategoryNameChanged()
    {
        return changedName != null;
    }

    @Override
    public String getCategoryName()
    {
        return changedName == null ?
            getDefaultCategoryName() :
            changedName;
    }

    protected abstract String getDefaultCategoryName();

    @Override
    public SELF changedCategoryName(String changedName)
    {
        this.changedName = changedName;
        return self();
    }

    @Override
    public SELF clone()
    {
        try
        {
             // Shallow copy; both fields are immutable Strings, so the clone shares no mutable
             // state. A CloneNotSupportedException is rethrown below as a RuntimeException.
             return (SELF) ObjectUtilities.cast(super.clone());
        }
        catch(CloneNotSupportedException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public QCategory realize()
    {
        // Each call creates a new category, so two calls give two separate categories built from
        // the same settings.
        QInternalCategory category = QInternalCategory.getFactory().create();
        category.set(QInternalFullProjection.categoryAxisHint, axisHint);
        category.setName(getCategoryName());
        return category;
    }

    private static final XMLTag AXIS_HINT_TAG = XMLTagFactory.createStringTag("axis-hint");
    private static final XMLTag CHANGED_NAME_TAG = XMLTagFactory.createStringTag("changed-name");

    @Override
    public List<XMLTag> getXMLTags()
    {
        // The list is rebuilt on every call, and the accessors below match these tags by identity.
        List<XMLTag> tags = new ArrayList<>();
        tags.add(AXIS_HINT_TAG);
        tags.add(CHANGED_NAME_TAG);
        return tags;
    }

    @Override
    public Object getXMLTagValue(XMLTag tag)
        throws InvalidTagException
    {
        if (tag == AXIS_HINT_TAG)
        {
            return axisHint;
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
    public void setXMLTagValue(XMLTag tag, Object value)
        throws InvalidTagException
    {
        if (tag == AXIS_HINT_TAG)
        {
            axisHint = (String)value;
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
}
