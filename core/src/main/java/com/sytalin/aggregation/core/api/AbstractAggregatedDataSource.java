/*
 * Holds the shared state of an aggregated data source: a label, an attached model, and the
 * listeners inherited from AbstractNotifier. A label change first checks the canModifyDataSource
 * permission, then is applied through ValueChange.post with a setter lambda, then reaches
 * listeners through notifyChanged unless notifications are suppressed. The label is also the only
 * value read and written through the XML tag methods. clone runs inside an XCloneContext begin/end
 * pair and re-enables notifications on the copy. Subclasses supply the table list that
 * getTable(String) searches.
 */
package com.sytalin.aggregation.core.api;

import com.sytalin.engine.api.QModel;
import com.subx.general.core.api.change.ValueChange;
import com.subx.general.core.api.notification.AbstractNotifier;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.XCloneContext;
import com.subx.general.core.iapi.xml.XMLStringTag;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class AbstractAggregatedDataSource extends AbstractNotifier implements IAggregatedDataSource, INeedsModel {

	protected String label;
	protected transient boolean suppressNotification = false;
	protected QModel model;

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public void setLabel(String value) {
		// Equal values, including two nulls, skip the permission check and send no notification.
		if (!Objects.equals(value, label)) {
			assertCanModify();
			ValueChange.post(label, value, lbl -> label = lbl);
			notifyChanged();
		}
	}
	
	@Override
	public void setModel(QModel model) {
		this.model = model;
	}
	
	@Override
	public QModel getModel() {
		return model;
	}

	public void assertCanModify() {
		cCanModifyDataSource.assertPermission(this, null);
	}
	
	@Override
	public boolean canModify() {
		return cCanModifyDataSource.checkPermission(this, null);
	}

	private static final XMLTag sLabelTag = new XMLStringTag("label");

	@Override
	public List<XMLTag> getXMLTags() {
		// A new list is built on each call, so callers never share one tag list.
		return Stream.of(sLabelTag).collect(Collectors.toList());
	}

	@Override
	public Object getXMLTagValue(XMLTag tag) {
		// Tags are compared by identity, so only the shared sLabelTag instance matches; any other
		// tag raises InvalidTagException.
		if (tag == sLabelTag)
			return label;
		throw new InvalidTagException(this, tag);
	}

	@Override
	public void setXMLTagValue(XMLTag tag, Object value) {
		if (tag == sLabelTag) {
			setLabel((String) value);
		} else {
			throw new InvalidTagException(this, tag);
		}
	}

	@Override
	public IAggregationTable getTable(String name) {
		// Searches in list order with an exact, case-sensitive name match; the first match wins
		// and null means no table has that name.
		for (IAggregationTable table : getAvailableTables()) {
			if (table.getName().equals(name)) {
				return table;
			}
		}
		return null;
	}

	@Override
	public void dispose() {
		// Only the model reference is dropped; the label and the registered listeners are kept.
		ValueChange.post(model, null, v -> model = v);
	}

	@Override
	public void setSuppressNotification(boolean suppress, boolean notifyImmediately) {
		// Lifting suppression does not replay changes that happened while suppressed; pass
		// notifyImmediately as true to send one change event.
		ValueChange.post(suppressNotification, suppress, s -> suppressNotification = s);
		if (notifyImmediately) {
			notifyChanged();
		}
	}

	protected void notifyChanged() {
		// While suppressed, events are dropped rather than queued.
		if (!suppressNotification) {
			for (Listener gl : getListenerArray(Listener.class)) {
				gl.dataSourceDidChange(this);
			}
		}
	}

	@Override
	public boolean isEquivalentTo(IAggregatedDataSource obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Any two instances of the same concrete class count as equivalent here; the label is not
		// compared.
		if (getClass() != obj.getClass())
			return false;
		return true;
	}

	@Override
	public AbstractAggregatedDataSource clone() {
		XCloneContext.cInstance.begin();
		try {
			AbstractAggregatedDataSource clone = (AbstractAggregatedDataSource) XCloneContext.cInstance.clone(this, super.clone());
			// The copy always starts with notifications enabled, even when the source had them
			// suppressed.
			clone.suppressNotification = false;
			return clone;
		} finally {
			XCloneContext.cInstance.end();
		}
	}

}
