/*
 * Pairs one quantized field with an optional map from field values to names a user gave them, and
 * answers which name a value should show. When a value has no entry or its name is null, the name
 * falls back to the field's own value label. The map is created lazily, saved and restored through
 * two XML tags, and copied on clone together with the field, which follows the cloned source.
 */
package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.subx.general.core.api.SubxPublicCloneable;
import com.subx.general.core.api.xml.IXMLable;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.api.xml.XMLTagFactory;
import com.subx.general.core.iapi.XCloneContext;
import com.subx.general.core.iapi.util.ObjectUtilities;
import com.subx.general.core.iapi.xml.XMLMapTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuantizedFieldConfiguration
         implements IXMLable, SubxPublicCloneable {
    private QuantizedField field;
    /**
     * Null until a name is changed or a map is set; a null map means no value is renamed.
     */
    private Map<Object, String> changedNames;

    public QuantizedField getQuantizedField() {
        return field;
    }

    public QuantizedFieldConfiguration field(QuantizedField field) {
        this.field = field;
        return this;
    }

    public Map<Object, String> getChangedNames() {
        // Returns a read-only view, or an empty map when none exists, so callers cannot change
        // names except through changedName or changedNames.
        return changedNames == null ? Collections.emptyMap() :
            Collections.unmodifiableMap(changedNames);
    }

    public boolean isNameChanged(Object value) {
        // Uses containsKey, so a value mapped to null still counts as renamed. For example, after
        // changedName(5, null), isNameChanged(5) is true, yet getName(5) falls back to the field's
        // label for 5.
        return changedNames != null && changedNames.containsKey(value);
    }

    public String getName(Object value) {
        if (changedNames != null) {
            String changedName = changedNames.get(value);
            if (changedName != null) {
                return changedName;
            }
        }
        return field.getValueLabel(value);
    }

    public QuantizedFieldConfiguration changedNames(Map<Object, String> changedNames) {
        // Keeps the given map itself rather than a copy, so later edits made by either side are
        // shared.
        this.changedNames = changedNames;
        return this;
    }

    public QuantizedFieldConfiguration changedName(Object value, String newName) {
        // The map is created on the first rename; with an existing map, a value already present is
        // overwritten.
        if (changedNames == null) {
            changedNames = new HashMap<>();
        }
        changedNames.put(value, newName);
        return this;
    }

    private static final XMLTag FIELD_TAG = XMLTagFactory.createObjectTag("field",
            QuantizedField.class, false);
    private static final XMLTag CHANGED_NAMES_TAG = new XMLMapTag("changed-names",
            null, String.class);

    @Override
    public List<XMLTag> getXMLTags() {
        List<XMLTag> tags = new ArrayList<>();
        tags.add(FIELD_TAG);
        tags.add(CHANGED_NAMES_TAG);
        return tags;
    }

    @Override
    public Object getXMLTagValue(XMLTag tag) throws InvalidTagException {
        if (tag == FIELD_TAG) {
            return field;
        }
        if (tag == CHANGED_NAMES_TAG) {
            return changedNames;
        }
        // There are no superclass tags here, so any other tag is rejected.
        throw new InvalidTagException(this, tag);
    }

    @Override
    public void setXMLTagValue(XMLTag tag, Object value) throws InvalidTagException {
        if (tag == FIELD_TAG) {
            field = (QuantizedField) value;
        } else if (tag == CHANGED_NAMES_TAG) {
            changedNames = ObjectUtilities.cast(value);
        } else {
            throw new InvalidTagException(this, tag);
        }
    }

    @Override
    public QuantizedFieldConfiguration clone() {
        XCloneContext.cInstance.begin();
        try {
            // The source is resolved before the copy is made. With a null field no source is
            // looked up, and the clone's field stays null.
            IAggregatedDataSource source = field == null ? null :
                    XCloneContext.cInstance.getCloned(field.getField().getSource(), true);
            QuantizedFieldConfiguration clone = (QuantizedFieldConfiguration)
                    XCloneContext.cInstance.clone(this, super.clone());
            // A new HashMap keeps renames made on one copy from showing in the other, though keys
            // and names are still shared.
            clone.changedNames = changedNames == null ? null : new HashMap<>(changedNames);
            clone.field = field == null ? null : field.createCopyIn(source);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        } finally {
            XCloneContext.cInstance.end();
        }
    }
}
