/*
 * Base data source that owns only a label. It stores the label, persists it as its single XML tag,
 * compares sources by class and label, and tells registered Listeners after each label change.
 * Label writes pass a permission check first, then go through a posted ValueChange, then notify
 * listeners. Lookup of a table by name is built on the subclass's getAvailableTables.
 */
package com.sytalin.aggregation.core.api;

import com.subx.general.core.api.change.ValueChange;
import com.subx.general.core.api.notification.AbstractNotifier;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.xml.XMLStringTag;

import java.util.Iterator;
import java.util.List;

public abstract class AbstractAggregatedDataSource extends AbstractNotifier implements IAggregatedDataSource
{
	protected String label;

	@Override
	public String getLabel()
	{
		return label;
	}

	@Override
	public void setLabel( final String pValue )
	{
		// The permission check comes before the change is posted, so a source that may not be
		// modified gets no posted change.
		assertCanModify();
		// The anonymous ValueChange holds the old and new label, and the field is written only
		// through its set override.
		new ValueChange<String>( label, pValue )
		{
			@Override
			protected void set( final String pValue )
			{
				label = pValue;
			}
		}.post();
		notifyChanged();
	}

	public void assertCanModify()
	{
		cCanModifyDataSource.assertPermission( this, null );
	}

	@Override
	public boolean canModify()
	{
		return cCanModifyDataSource.checkPermission( this, null );
	}

	/**
	 * One shared tag instance; the XML methods below match against it by identity.
	 */
	private static final XMLTag sLabelTag = new XMLStringTag( "label" );

	@Override
	public List<XMLTag> getXMLTags()
	{
		final List<XMLTag> tags = CollectionUtilities.createArrayList();
		tags.add( sLabelTag );
		return tags;
	}

	@Override
	public Object getXMLTagValue( final XMLTag pTag )
	{
		// Only the identical static tag matches; any other tag is rejected with
		// InvalidTagException.
		if ( pTag == sLabelTag )
			return label;
		throw new InvalidTagException( this, pTag );
	}

	@Override
	public void setXMLTagValue( final XMLTag pTag, final Object pValue )
	{
		// Routed through setLabel, so loading from XML also runs the permission check and notifies
		// listeners.
		if ( pTag == sLabelTag )
			setLabel( (String) pValue );
		else
			throw new InvalidTagException( this, pTag );
	}

	@Override
	public IAggregationTable getTable( final String pName )
	{
		// Linear scan with exact, case-sensitive name matching. It returns null when nothing
		// matches, including when pName is null, because equals then returns false.
		for ( final IAggregationTable table : getAvailableTables() )
			if ( table.getName().equals( pName ) )
				return table;
		return null;
	}

	@Override
	public void dispose()
	{
		// noop
	}

	protected void notifyChanged()
	{
		// Every Listener registered on this notifier hears about the change, with this source as
		// the argument.
		for ( final Listener listener : getListenerArray( Listener.class ) )
			listener.dataSourceDidChange( this );
	}

	@Override
	public boolean isEquivalentTo( final IAggregatedDataSource pObj )
	{
		if ( this == pObj )
			return true;
		if ( pObj == null )
			return false;
		// Requires the exact same class, so a subclass instance is never equivalent to a
		// parent-class instance even when the labels match.
		if ( getClass() != pObj.getClass() )
			return false;
		final AbstractAggregatedDataSource other = (AbstractAggregatedDataSource) pObj;
		// Null-safe label comparison: two null labels count as equal, while null against non-null
		// does not.
		if ( label == null )
		{
			if ( other.label != null )
				return false;
		}
		else if ( !label.equals( other.label ) )
			return false;
		return true;
	}
}
