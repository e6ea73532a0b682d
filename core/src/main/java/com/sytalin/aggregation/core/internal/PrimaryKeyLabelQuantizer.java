/*
 * Base for quantizers that label values through a separate label field; the quantizer's own label
 * and type come straight from the field being quantized. Subclasses supply an identity quantizer
 * for the label field and a way to copy themselves around a different field. resolveIn uses that
 * copy to rebind the label field inside a given data source. The label field is persisted as one
 * XML tag holding a QuantizedField, and it takes part in equals and hashCode.
 */
package com.sytalin.aggregation.core.internal;

import com.sytalin.aggregation.core.api.AggregatorOperationFailedException;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.quantizer.AbstractQuantizer;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.api.xml.XMLTagFactory;
import com.subx.general.data.core.api.DataType;

import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;

public abstract class PrimaryKeyLabelQuantizer extends AbstractQuantizer {

    /**
     * Leaves labelField null until setXMLTagValue reads it from XML or a subclass assigns it.
     */
    public PrimaryKeyLabelQuantizer() {
        // Intentionally empty
    }

    public PrimaryKeyLabelQuantizer(IAggregationField aLabelField) {
        labelField = aLabelField;
    }

    @Override
    public String getLabel(IAggregationField field) {
        return field.getLabel();
    }

    @Override
    public DataType getType(IAggregationField field) {
        return field.getType();
    }

    public QuantizedField getLabelField() {
        // Builds a new QuantizedField on every call, pairing labelField with the subclass's
        // identity quantizer; this is also the value written under the label-field XML tag.
        return new QuantizedField(labelField, createIdentityQuantizer());
    }

    public abstract PrimaryKeyLabelQuantizer createCopy(IAggregationField field);

    protected abstract IQuantizer createIdentityQuantizer();

    protected IAggregationField labelField;

    @Override
    protected String getNonEmptyQuantizedValueLabel(IAggregationField field, Object val) {
        // Value labels are not produced here; any call that reaches this method fails with
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Cannot ask a PrimaryKeyLabelQuantizer directly for a label"); //$NON-NLS-1$
    }

    @Override
    public IQuantizer resolveIn(IAggregatedDataSource source) {
        // The copy wraps the field as resolved by the source, not the original labelField; if the
        // source cannot resolve it, an AggregatorOperationFailedException naming the field and the
        // source label is thrown instead.
        if (source.canResolveField(labelField)) {
            return createCopy(source.resolveField(labelField));
        }
        throw new AggregatorOperationFailedException(MessageFormat.format(com.sytalin.aggregation.core.internal.sql.Messages.getString("PrimaryKeyLabelQuantizer_FieldNotFoundException"), labelField.getName(), source.getLabel())); //$NON-NLS-1$
    }

    private static final XMLTag LABEL_FIELD_TAG = XMLTagFactory.createObjectTag("label-field", QuantizedField.class, false); //$NON-NLS-1$

    /**
     * @see com.subx.general.core.api.xml.AbstractXMLable#getXMLTags()
     */
    @Override
    public List<XMLTag> getXMLTags() {
        List<XMLTag> result = super.getXMLTags();
        // Appends the label-field tag to the superclass's tags, so the label field is read and
        // written along with the inherited state.
        result.add(LABEL_FIELD_TAG);
        return result;
    }

    /**
     * @see com.subx.general.core.api.xml.AbstractXMLable#getXMLTagValue(com.subx.general.core.api.xml.XMLTag)
     */
    @Override
    public Object getXMLTagValue(XMLTag tag) {
        // Tags are compared by identity, which works because LABEL_FIELD_TAG is a single static
        // instance.
        if (tag == LABEL_FIELD_TAG)
            return getLabelField();
        return super.getXMLTagValue(tag);
    }

    /**
     * @see com.subx.general.core.api.xml.AbstractXMLable#setXMLTagValue(com.subx.general.core.api.xml.XMLTag, java.lang.Object)
     */
    @Override
    public void setXMLTagValue(XMLTag tag, Object value) {
        // Only the field of the stored QuantizedField is kept and its quantizer is dropped;
        // getLabelField builds a new one from the subclass on each write.
        if (tag == LABEL_FIELD_TAG)
            labelField = ((QuantizedField)value).getField();
        else
            super.setXMLTagValue(tag, value);
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // A null labelField contributes 0, which agrees with equals, since Objects.equals treats
        // two null label fields as equal.
        result = prime * result + ((labelField == null) ? 0 : labelField.hashCode());
        return result;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The cast below is reached only after the superclass equality has held.
        if (!super.equals(obj)) {
            return false;
        }
        PrimaryKeyLabelQuantizer other = (PrimaryKeyLabelQuantizer)obj;
        return Objects.equals(labelField, other.labelField);
    }
}
