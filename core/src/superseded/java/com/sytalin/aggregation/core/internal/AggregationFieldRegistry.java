/*
 * Registry of aggregation field factories, filled from the "aggregationFieldFactories" extension
 * point, whose lookup never returns null. When no factory is registered for an id, lookup throws
 * XMLMissingClassException carrying a handler. That handler supplies a DOMReader over a
 * placeholder field, giving XML reading an object to read the unknown field into. The placeholder
 * answers every query with null or an empty result.
 */
package com.sytalin.aggregation.core.internal;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.QuantizedValues;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.subx.general.core.api.factory.IFactory;
import com.subx.general.core.api.factory.IFactoryRegistry;
import com.subx.general.core.api.xml.XMLDataReader;
import com.subx.general.core.iapi.dom.DOMObject;
import com.subx.general.core.iapi.dom.DOMReader;
import com.subx.general.core.iapi.factory.AbstractFactoryExtensionRegistry;
import com.subx.general.core.iapi.xml.MissingXMLableClassHandler;
import com.subx.general.core.iapi.xml.XMLMissingClassException;
import com.subx.general.data.core.api.DataType;

import java.util.Collections;
import java.util.List;

public class AggregationFieldRegistry extends AbstractFactoryExtensionRegistry<IAggregationField> implements IFactoryRegistry<IAggregationField> {
	protected String getExtensionPoint() { return "aggregationFieldFactories"; }
	protected String getNamespace() { return "com.sytalin.aggregation.core"; }
	public Class<IAggregationField> getProducedType() { return IAggregationField.class; }
	
	/**
	 * Falls back to the inherited lookup and converts its null result into the exception, so
	 * callers never have to test for null.
	 */
	@Override
	public IFactory<? extends IAggregationField> getFactory(String name) {
		IFactory<? extends IAggregationField> factory = super.getFactory(name);
		if (factory == null) {
			throw new XMLMissingClassException("Missing factory for id "+name, new Handler());
		}
		return factory;
	}
	
	/**
	 * Gives each missing id its own DOMReader with a new placeholder field.
	 */
	private static class Handler implements MissingXMLableClassHandler {
		public XMLDataReader getDataReader(String id) { 
			return new DOMReader(id, new DOMField());
		}
	}
	
	/**
	 * Placeholder field: name, label, type, source, table and defaults are null, and quantizer and
	 * summarizer lists are empty.
	 */
	private static class DOMField extends DOMObject implements IAggregationField {
		public List<IQuantizer.Factory<?>> getAvailableQuantizers() {
			return Collections.emptyList();
		}
		public List<ISummarizer.Factory<?>> getAvailableSummarizers() {	
			return Collections.emptyList();
		}
		/**
		 * Calls the callback at once, on the calling thread, with an empty list.
		 */
		public void getEnumerableValues(ValuesCallback callback) {
			callback.callBack(Collections.<QuantizedValues.Value>emptyList());
		}
		public String getName() {
			return null;
		}
		public String getLabel() {
			return null;
		}
		public IAggregatedDataSource getSource() {
			return null;
		}
		public IAggregationTable getTable() {
			return null;
		}
		public DataType getType() {
			return null;
		}
		public IQuantizer.Factory<?> getDefaultQuantizer() {
			return null;
		}
		public ISummarizer.Factory<?> getDefaultSummarizer() {
			return null;
		}
		/**
		 * Ignores the quantizer, qualifier and limit, and returns an empty value set flagged
		 * false.
		 */
		public QuantizedValues getUniqueValues(IQuantizer quantizer, XQualifierTerm qualifier, int limit) {
			return new QuantizedValues(Collections.<QuantizedValues.Value>emptyList(), false);
		}
	}

}
