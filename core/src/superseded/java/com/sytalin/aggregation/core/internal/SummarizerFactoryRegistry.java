/*
 * Looks up summarizer factories under the summarizerFactories extension point of the
 * com.sytalin.aggregation.core namespace, through one shared instance. A missing id makes
 * getFactory throw XMLMissingClassException carrying a Handler, whose reader wraps the element in
 * a DOMSummarizer placeholder labelled "Unknown".
 */
package com.sytalin.aggregation.core.internal;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.subx.general.core.api.factory.IFactory;
import com.subx.general.core.api.xml.XMLDataReader;
import com.subx.general.core.iapi.dom.DOMObject;
import com.subx.general.core.iapi.dom.DOMReader;
import com.subx.general.core.iapi.factory.AbstractFactoryExtensionRegistry;
import com.subx.general.core.iapi.xml.MissingXMLableClassHandler;
import com.subx.general.core.iapi.xml.XMLMissingClassException;
import com.subx.general.data.core.api.DataType;

/**
 * Registry for summarizer factory extensions.
 */
public class SummarizerFactoryRegistry extends AbstractFactoryExtensionRegistry<ISummarizer> {

    private static final SummarizerFactoryRegistry sInstance = new SummarizerFactoryRegistry();

    public static SummarizerFactoryRegistry instance() {
        return sInstance;
    }

    @Override
    protected String getExtensionPoint() {
        return "summarizerFactories";
    }

    @Override
    protected String getNamespace() {
        return "com.sytalin.aggregation.core";
    }

    @Override
    public Class<ISummarizer> getProducedType() {
        return ISummarizer.class;
    }

    @Override
    public IFactory<? extends ISummarizer> getFactory(String id) {
        IFactory<? extends ISummarizer> result = super.getFactory(id);
        if (result == null) {
            // Never returns null; the Handler goes with the exception to whichever code catches
            // it.
            throw new XMLMissingClassException("Missing factory for id " + id, new Handler());
        }
        return result;
    }

    private static class Handler implements MissingXMLableClassHandler {

        public XMLDataReader getDataReader(String name) {
            return new DOMReader(name, new DOMSummarizer());
        }

    }

    private static class DOMSummarizer extends DOMObject implements ISummarizer {

        public String getLabel(IAggregationField field) {
            return "Unknown";
        }

        public DataType getResultType(IAggregationField field) {
            // Unlike the fixed label, the result type comes from the field, so a placeholder
            // reports the field's own type; field must not be null here.
            return field.getType();
        }

    }

}
