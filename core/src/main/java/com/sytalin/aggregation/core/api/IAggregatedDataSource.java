/*
 * Defines the contract for an aggregated data source: its label and description, its tables and
 * field resolution, queries and grouped-value lookups, refresh and disposal, and change
 * notification to Listener instances. Static constants hold the factory registry for sources and
 * the canModifyDataSource permission that implementations check. Default methods allow refresh and
 * export and decide whether two sources should rendezvous.
 */
package com.sytalin.aggregation.core.api;

import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.internal.AggregatedDataSourceFactoryRegistry;
import com.sytalin.engine.api.QModel;
import com.subx.general.core.api.SubxPublicCloneable;
import com.subx.general.core.api.collection.NameValuePair;
import com.subx.general.core.api.factory.IFactoryRegistry;
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.INotifier;
import com.subx.general.core.api.permission.XPermission;
import com.subx.general.core.api.plugin.IPluginReferencable;
import com.subx.general.core.api.xml.IXMLable;
import com.subx.general.data.core.api.ForbiddenUrlException;

import java.util.List;
import java.util.Objects;
import java.util.Set;

public interface IAggregatedDataSource extends IHasSource, IXMLable, IPluginReferencable, INotifier, SubxPublicCloneable {

	IFactoryRegistry<IAggregatedDataSource> cRegistry = AggregatedDataSourceFactoryRegistry.instance();

	/**
	 * Receives events from a data source; AbstractAggregatedDataSource.notifyChanged calls
	 * dataSourceDidChange for each registered listener.
	 */
	interface Listener extends IListener {

		void dataSourceDidChange(IAggregatedDataSource ds);
		
		void dataDidRefresh(IAggregatedDataSource ds);

	}

	/**
	 * Empty implementations of both callbacks, so a subclass overrides only the one it needs.
	 */
	class ListenerAdapter implements Listener {
		@Override
		public void dataSourceDidChange(IAggregatedDataSource ds) {}
		@Override
		public void dataDidRefresh(IAggregatedDataSource ds) {}
	}

	/**
	 * AbstractAggregatedDataSource checks this with a null argument, matching the Void type
	 * parameter.
	 */
	public final static XPermission<IAggregatedDataSource, Void> cCanModifyDataSource =
			XPermission.cFactory.create(IAggregatedDataSource.class, Void.class, "canModifyDataSource");

	public String getLabel();

	public void setLabel(String value);

	public NameValuePair[] getDescription();

	@Deprecated
	public List<? extends IAggregationTable> getAvailableTables();

	public IAggregationTable getTable();

	@Deprecated
	public IAggregationTable getTable(String name);

	public IQueryResults<ResultField> query(
			List<QuantizedField> quantizedFields,
			List<SummarizedField> summarizedFields,
			XQualifierTerm xQualifierTerm);

	public boolean isCancelable();

	public boolean isCompatibleField(Set<IAggregationField> quantizedFields, IAggregationField aggregationField);

	public void dispose();
	
	public boolean canModify();

	public boolean isFastUpdate();

	public boolean canResolveField(IAggregationField field);

	public IAggregationField resolveField(IAggregationField field);

	public boolean isEquivalentTo(IAggregatedDataSource obj);

	public void setSuppressNotification(boolean suppress, boolean notifyImmediately);

	public QModel getModel();
	public QuantizedValues getGroupedValues(QuantizedField quantizedField, List<QuantizedField> quantizedFields, List<SummarizedField> summarizedFields, XQualifierTerm qualifierTerm, int maxValueHint);

	public default boolean canRefresh() {
		return true;
	}
	
	public void refresh();

	/**
	 * Both sources must be equivalent and have equal labels, where two null labels count as equal.
	 * For AbstractAggregatedDataSource this means the same concrete class and the same label.
	 */
	public default boolean shouldRendezvousWith(IAggregatedDataSource participant) {
		return isEquivalentTo(participant) && Objects.equals(getLabel(), participant.getLabel());
	}

	public IAggregatedDataSource clone();

	public default boolean canExport() {
		return true;
	}

	public void assertValidUrl() throws ForbiddenUrlException;
}
