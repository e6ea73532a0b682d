/*
 * Singleton registry of IQuantizer factories, found under the quantizerFactories extension point
 * of the aggregation core namespace. When XML names a quantizer class that cannot be found, the
 * missing-class handler reads the element into a placeholder quantizer instead. Each method the
 * placeholder overrides returns a fixed neutral answer rather than computing anything from its
 * field.
 */
package com.sytalin.aggregation.core.internal;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.subx.general.core.iapi.dom.DOMObject;
import com.subx.general.core.iapi.dom.DOMReader;
import com.subx.general.core.iapi.factory.AbstractFactoryExtensionRegistry;
import com.subx.general.core.iapi.xml.MissingXMLableClassHandler;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.Sort;

public class QuantizerFactoryRegistry extends AbstractFactoryExtensionRegistry<IQuantizer> {

    /**
     * @see com.subx.general.core.iapi.factory.AbstractFactoryExtensionRegistry#getExtensionPoint()
     */
    protected String getExtensionPoint() {
        return "quantizerFactories"; //$NON-NLS-1$
    }

    protected String getNamespace() {
        return "com.sytalin.aggregation.core"; //$NON-NLS-1$
    }

    public static QuantizerFactoryRegistry instance() {
        return sInstance;
    }

    /**
     * Created once during class initialization; instance() always returns this object.
     */
    private static final QuantizerFactoryRegistry sInstance = new QuantizerFactoryRegistry();

    public Class<IQuantizer> getProducedType() {
        return IQuantizer.class;
    }

    public MissingXMLableClassHandler getMissingClassHander() {
        // Each call builds a new placeholder, so separate unknown elements never share one
        // DOMQuantizer.
        return element -> {
            return new DOMReader(element, new DOMQuantizer());
        };
    }

    /**
     * Placeholder for an element whose class is missing: no auto-summarizing, a String type, no
     * sort, a field label of Unknown and a value label of Empty.
     */
    private static class DOMQuantizer extends DOMObject implements IQuantizer {

        /**
         * @see com.sytalin.aggregation.core.api.IQuantizer#canAutoSummarize(com.sytalin.aggregation.core.api.IAggregationField)
         */
        @Override
        public boolean canAutoSummarize(IAggregationField field) {
            return false;
        }

        /**
         * @see com.sytalin.aggregation.core.api.IQuantizer#getLabel(com.sytalin.aggregation.core.api.IAggregationField)
         */
        @Override
        public String getLabel(IAggregationField field) {
            return "Unknown"; //$NON-NLS-1$
        }

        /**
         * @see com.sytalin.aggregation.core.api.IQuantizer#getQuantizedValueLabel(com.sytalin.aggregation.core.api.IAggregationField,
         *      java.lang.Object)
         */
        @Override
        public String getQuantizedValueLabel(IAggregationField field, Object nonEmptyValue) {
            return "Empty"; //$NON-NLS-1$
        }

        /**
         * @see com.sytalin.aggregation.core.api.IQuantizer#getType(com.sytalin.aggregation.core.api.IAggregationField)
         */
        @Override
        public DataType getType(IAggregationField field) {
            return DataType.String;
        }

        /**
         * @see com.sytalin.aggregation.core.api.IQuantizer#getSort()
         */
        @Override
        public Sort getSort() {
            return Sort.None;
        }

        /**
         * @see com.sytalin.aggregation.core.api.IQuantizer#isEquivalent(com.sytalin.aggregation.core.api.IQuantizer)
         */
        @Override
        public boolean isEquivalent(IQuantizer aQuantizer) {
            // Equivalent only to the same instance, so two placeholders are never treated as
            // equivalent even when read from identical XML.
            return aQuantizer == this;
        }

        /**
         * @see com.sytalin.aggregation.core.api.IQuantizer#createCopy(com.subx.general.data.core.api.Sort)
         */
        @Override
        public IQuantizer createCopy(Sort sort) {
            // Returns itself whatever sort is requested, so getSort keeps returning Sort.None.
            return this;
        }
    }
}
