/*
 * Contract for a source of aggregated data. It exposes tables and fields, runs queries that group
 * by quantized fields and compute summaries under a qualifier, persists itself as XML, and
 * notifies Listeners of changes. Shared constants hold the permission that guards modification and
 * the registry of data-source factories.
 */
package com.sytalin.aggregation.core.api;

import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.internal.AggregatedDataSourceFactoryRegistry;
import com.subx.general.core.api.factory.IFactoryRegistry;
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.INotifier;
import com.subx.general.core.api.permission.XPermission;
import com.subx.general.core.api.plugin.IPluginReferencable;
import com.subx.general.core.api.xml.IXMLable;
import com.subx.general.data.core.api.Field;

import java.util.List;
import java.util.Set;

public interface IAggregatedDataSource extends IHasSource, IXMLable, IPluginReferencable, INotifier
{
	/**
	 * Checked with the source itself and no argument; AbstractAggregatedDataSource uses it for
	 * both canModify and label edits.
	 */
	XPermission<IAggregatedDataSource, Void> cCanModifyDataSource = XPermission.cFactory.create( IAggregatedDataSource.class, Void.class,
			"canModifyDataSource" );

	/**
	 * Shared factory registry, fetched once from the AggregatedDataSourceFactoryRegistry
	 * singleton.
	 */
	IFactoryRegistry<IAggregatedDataSource> cRegistry = AggregatedDataSourceFactoryRegistry.instance();

	public interface Listener extends IListener
	{
		public void dataSourceDidChange( final IAggregatedDataSource pSource );
	}

	/**
	 * Do-nothing Listener, for subclassing.
	 */
	public class ListenerAdapter implements Listener
	{
		@Override
		public void dataSourceDidChange( final IAggregatedDataSource pSource )
		{
			// noop
		}
	}

	public String getLabel();

	public void setLabel( String pLabel );

	public Field[] getDescription();

	public List<? extends IAggregationTable> getAvailableTables();

	public IAggregationTable getTable( String pName );

	/**
	 * Results are read per ResultField; QuantizedField is one such subtype.
	 */
	public IQueryResults<ResultField> query( List<QuantizedField> pFields, List<SummarizedField> pSummaries, XQualifierTerm pQualifier );

	public boolean isCancelable();

	public boolean isCompatibleField( Set<IAggregationField> pAvailableFields, IAggregationField pProposedField );

	public void dispose();

	public boolean canModify();

	public boolean isFastUpdate();

	/**
	 * Maps a field from another source onto this one. QuantizedField and QualifierField use it
	 * when copied into a new source.
	 */
	public IAggregationField resolveField( IAggregationField pField );

	/**
	 * Compares configuration rather than object identity; the abstract base checks class and
	 * label.
	 */
	public boolean isEquivalentTo( IAggregatedDataSource pObj );

}
