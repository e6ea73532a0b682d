/*
 * Looks up quantizer factories registered under the quantizerFactories extension point in the
 * com.sytalin.aggregation.core namespace, through one shared instance. When no factory exists for
 * an id, getFactory throws XMLMissingClassException carrying a Handler instead of returning null.
 * The handler's reader wraps the element in a DOMQuantizer, a placeholder that answers with fixed
 * values: no auto-summarizing, label "Unknown", value label "Empty", String type and no sort.
 */
package com.sytalin.aggregation.core.internal;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.subx.general.core.api.factory.IFactory;
import com.subx.general.core.api.xml.XMLDataReader;
import com.subx.general.core.iapi.dom.DOMObject;
import com.subx.general.core.iapi.dom.DOMReader;
import com.subx.general.core.iapi.factory.AbstractFactoryExtensionRegistry;
import com.subx.general.core.iapi.xml.MissingXMLableClassHandler;
import com.subx.general.core.iapi.xml.XMLMissingClassException;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.Sort;

/**
 * Registry for quantizer factory extensions.
 */
public class QuantizerFactoryRegistry extends AbstractFactoryExtensionRegistry<IQuantizer> {

    private static final QuantizerFactoryRegistry sInstance = new QuantizerFactoryRegistry();

    public static QuantizerFactoryRegistry instance() {
        return sInstance;
    }

    @Override
    protected String getExtensionPoint() {
        return "quantizerFactories";
    }

    @Override
    protected String getNamespace() {
        return "com.sytalin.aggregation.core";
    }

    @Override
    public Class<IQuantizer> getProducedType() {
        return IQuantizer.class;
    }

    @Override
    public IFactory<? extends IQuantizer> getFactory(String id) {
        IFactory<? extends IQuantizer> result = super.getFactory(id);
        if (result == null) {
            // Callers never receive null; the Handler travels with the exception so the code that
            // catches it can still read the unknown element.
            throw new XMLMissingClassException("Missing class for id " + id, new Handler());
        }
        return result;
    }

    private static class Handler implements MissingXMLableClassHandler {

        public XMLDataReader getDataReader(String name) {
            return new DOMReader(name, new DOMQuantizer());
        }

    }

    private static class DOMQuantizer extends DOMObject implements IQuantizer {

        public boolean canAutoSummarize(IAggregationField field) {
            return false;
        }

        public String getLabel(IAggregationField field) {
            return "Unknown";
        }

        public String getQuantizedValueLabel(IAggregationField field, Object value) {
            return "Empty";
        }

        public DataType getType(IAggregationField field) {
            return DataType.String;
        }

        public Sort getSort() {
            return Sort.None;
        }

        /**
         * Equivalent only to the very same object, so two placeholders read from identical XML
         * still count as different.
         */
        public boolean isEquivalent(IQuantizer other) {
            if (other == this) {
                return true;
            } else {
                return false;
            }
        }

    }

}
