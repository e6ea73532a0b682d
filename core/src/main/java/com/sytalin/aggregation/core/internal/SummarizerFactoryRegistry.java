/*
 * Singleton registry of ISummarizer factories under the summarizerFactories extension point, with
 * the same missing-class handling as the quantizer registry. An element naming an unavailable
 * class is read into a placeholder summarizer that labels itself Unknown and passes the field's
 * type through unchanged as its result type.
 */
package com.sytalin.aggregation.core.internal;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.subx.general.core.iapi.dom.DOMObject;
import com.subx.general.core.iapi.dom.DOMReader;
import com.subx.general.core.iapi.factory.AbstractFactoryExtensionRegistry;
import com.subx.general.core.iapi.xml.MissingXMLableClassHandler;
import com.subx.general.data.core.api.DataType;

public class SummarizerFactoryRegistry extends AbstractFactoryExtensionRegistry<ISummarizer> {

    /**
     * @see com.subx.general.core.iapi.factory.AbstractFactoryExtensionRegistry#getExtensionPoint()
     */
    protected String getExtensionPoint() {
        return "summarizerFactories"; //$NON-NLS-1$
    }

    protected String getNamespace() {
        return "com.sytalin.aggregation.core"; //$NON-NLS-1$
    }

    public static SummarizerFactoryRegistry instance() {
        return sInstance;
    }

    /**
     * Created during class initialization and returned by every call to instance().
     */
    private static final SummarizerFactoryRegistry sInstance = new SummarizerFactoryRegistry();

    public Class<ISummarizer> getProducedType() {
        return ISummarizer.class;
    }

    public MissingXMLableClassHandler getMissingClassHander() {
        return element -> {
            // A new DOMSummarizer is created for each element handed to the handler.
            return new DOMReader(element, new DOMSummarizer());
        };
    }

    private static class DOMSummarizer extends DOMObject implements ISummarizer {

        /**
         * @see com.sytalin.aggregation.core.api.ISummarizer#getLabel(com.sytalin.aggregation.core.api.IAggregationField)
         */
        @Override
        public String getLabel(IAggregationField field) {
            return "Unknown"; //$NON-NLS-1$
        }

        /**
         * @see com.sytalin.aggregation.core.api.ISummarizer#getResultType(com.sytalin.aggregation.core.api.IAggregationField)
         */
        @Override
        public DataType getResultType(IAggregationField field) {
            // The placeholder reports the input field's own type as the result type, without any
            // conversion.
            return field.getType();
        }

        /**
         * @see com.subx.general.core.iapi.dom.DOMObject#clone()
         */
        @Override
        public DOMSummarizer clone() {
            // The cast narrows the superclass result to DOMSummarizer, and any
            // CloneNotSupportedException is rethrown unchecked, so callers of this clone need no
            // checked-exception handling.
            try {
                return (DOMSummarizer)super.clone();
            } catch (CloneNotSupportedException ex) {
                throw new RuntimeException(ex);
            }
        }
    }
}
