/*
 * Base for a query field that wraps one aggregation field and saves it as XML under a single
 * "field" tag. Subclasses add their own tags on top of these and implement createCopyIn to rebuild
 * the field against another data source.
 */
package com.sytalin.aggregation.core.api;

import com.subx.general.core.api.factory.IFactoryRegistry;
import com.subx.general.core.api.xml.IXMLable;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.xml.XMLObjectTag;

import java.util.ArrayList;
import java.util.List;

public abstract class QueryField implements IXMLable {

    public final static IFactoryRegistry<QueryField> cRegistry = new QueryFieldRegistry();

    IAggregationField field;

    protected QueryField() {
        this(null);
    }

    protected QueryField(IAggregationField field) {
        this.field = field;
    }

    public IAggregationField getField() {
        return field;
    }

    private final static XMLTag sFieldTag = XMLObjectTag.createGlobalObjectTag("field", IAggregationField.cRegistry);

    /**
     * A new mutable list is built on each call so that subclasses can append their own tags to it.
     */
    public List<XMLTag> getXMLTags() {
        List<XMLTag> tags = new ArrayList<>();
        tags.add(sFieldTag);
        return tags;
    }

    public Object getXMLTagValue(XMLTag tag) {
        // Tags are compared by identity against the shared static tag, and any other tag raises
        // InvalidTagException.
        if (tag == sFieldTag) {
            return field;
        } else {
            throw new InvalidTagException(this, tag);
        }
    }

    public void setXMLTagValue(XMLTag tag, Object value) {
        if (tag == sFieldTag) {
            field = (IAggregationField)value;
        } else {
            throw new InvalidTagException(this, tag);
        }
    }

    public abstract QueryField createCopyIn(IAggregatedDataSource dataSource);
}
