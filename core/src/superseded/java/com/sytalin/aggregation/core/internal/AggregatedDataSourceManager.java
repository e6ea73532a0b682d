/*
 * Keeps, for one model, the list of aggregated data sources that its aggregation matrices can use,
 * and tells its own listeners whenever that list or any listed source changes. One manager per
 * model is stored on the model itself and created lazily by getManager. On creation it gathers the
 * sources of existing aggregation matrices and then the predefined registered ones, and a model
 * listener pulls in sources of matrices added later. The manager is also read from and written to
 * XML, where the model tag is expected before the data sources tag, since loading sources walks
 * the model's matrices.
 */
package com.sytalin.aggregation.core.internal;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.internal.matrix.AggregationMatrix;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;
import com.sytalin.engine.iapi.QInternalModel;
import com.subx.general.core.api.notification.AbstractNotifier;
import com.subx.general.core.api.notification.WeakReferenceListener;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.api.plugin.IPluginReferencable;
import com.subx.general.core.api.property.XAnonymousProperty;
import com.subx.general.core.api.xml.IXMLable;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLContext;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.change.ChangeList;
import com.subx.general.core.iapi.change.ListenerChange;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.role.CurrentSession;
import com.subx.general.core.iapi.transaction.TransactionManager;
import com.subx.general.core.iapi.util.ObjectUtilities;
import com.subx.general.core.iapi.xml.XMLListTag;
import com.subx.general.core.iapi.xml.XMLObjectTag;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AggregatedDataSourceManager extends AbstractNotifier implements XAggregatedDataSourceManager, IXMLable, IPluginReferencable {
	/**
	 * Key under which each model stores its manager, so getManager can find the same instance
	 * again.
	 */
	private static final XAnonymousProperty<AggregatedDataSourceManager> cManagerProperty = XAnonymousProperty.cFactory.get("com.sytalin.aggregation.core.AggregationDataSourceManager", AggregatedDataSourceManager.class);
	
	/**
	 * Returns the manager already stored on the model, or creates one, stores it and returns it,
	 * so later calls for that model get the same instance.
	 */
	public static AggregatedDataSourceManager getManager(QModel model) {
		AggregatedDataSourceManager result = (AggregatedDataSourceManager) model.get(cManagerProperty);
		if( result == null ) {
			result = new AggregatedDataSourceManager(model);
			model.set(cManagerProperty, result);
		}
		return result;
	}
	
	/**
	 * When an added matrix has the aggregation interface and a data source, ensureDataSource
	 * either rebinds it to an equivalent known source or adds its source, which asserts the add
	 * permission.
	 */
	private QModel.Listener modelListener = new QModel.ListenerAdapter() {
		public void matrixDidAdd(QModel sender, QMatrix table) {
			AggregationMatrix am = (AggregationMatrix) table.getInterface(AggregationMatrix.class);
			if( am != null && am.getDataSource() != null )
				ensureDataSource(am);
		}
	};

	private QModel model;
	/**
	 * Holds each source instance at most once; sources added through _addDataSource also get
	 * labels that differ from every listed one.
	 */
	private ChangeList<IAggregatedDataSource> sources = ChangeList.create();
	
	/**
	 * Forwards any change inside a listed source to this manager's listeners as a change of the
	 * list.
	 */
	private IAggregatedDataSource.Listener dataSourceListener = new IAggregatedDataSource.ListenerAdapter() {
		public void dataSourceDidChange(IAggregatedDataSource dataSource) { notifyChanged(); }
	};
	
	/**
	 * Leaves model and sources empty until setXMLTagValue fills them.
	 */
	public AggregatedDataSourceManager() {}
	private AggregatedDataSourceManager(final QModel model) {
		this.model = model;
		model.addListener(modelListener);
		// Matrix sources are added before registered ones, so a registered source whose label
		// clashes with a matrix's source is the one that gets renamed.
		TransactionManager.instance().performOutsideTransaction(new VoidOperation() {
			public void execute() {
				for (QMatrix table : model.getMatrices()) {
					QAggregationMatrix am = table.getInterface(QAggregationMatrix.class);
					if (am != null && am.getDataSource() != null)
						_addDataSource(am.getDataSource());
				}
				for (IAggregatedDataSource ds : AggregatedDataSourceRegistry.instance().createRegisteredDataSources())
					_addDataSource(ds);
			}
		});
	}
	
	public QModel getModel() { return model; }
	
	/**
	 * Each check passes this manager as the target to the matching permission constant; remove
	 * also passes the source in question.
	 */
	public boolean canAddDataSource() { return cCanAddDataSource.checkPermission(this, null); }
	public boolean canGetDataSources() { return cCanGetDataSources.checkPermission(this, null); }
	public boolean canRemoveDataSource(IAggregatedDataSource dataSource) { 
		return cCanRemoveDataSource.checkPermission(this, dataSource); 
	}
	
	public void addDataSource(IAggregatedDataSource dataSource) {
		cCanAddDataSource.assertPermission(this, null);
		_addDataSource(dataSource);
	}
	private void _addDataSource(IAggregatedDataSource dataSource) {
		// Adding a source already listed does nothing and sends no notification.
		if( !sources.contains(dataSource) ) {
	        // Renames on label clash by appending a counter to the original label: if "Sales" and
	        // "Sales 1" are taken, the loop tries "Sales", then "Sales 1", and settles on "Sales
	        // 2".
	        if( getDataSource(dataSource.getLabel()) != null ) {
	            String newLabel = dataSource.getLabel();
	            int i=1;
	            while( getDataSource(newLabel) != null ) {
	                newLabel = dataSource.getLabel() + " " + (i++);
	            }
	            dataSource.setLabel(newLabel);
	        }
			sources.add(dataSource);
			// The listener is posted wrapped in a weak reference; the manager's own field keeps it
			// reachable for as long as the manager lives.
			new ListenerChange(dataSource, WeakReferenceListener.create(dataSourceListener), true).post();
			notifyChanged();
		}
	}
	
	/**
	 * Linear search returning the first listed source whose label equals the given one;
	 * ObjectUtilities.equals lets a null label match a source with a null label.
	 */
	private IAggregatedDataSource getDataSource(String label) {
		for (IAggregatedDataSource ds : sources) {
			if( ObjectUtilities.equals(label, ds.getLabel()) ) return ds;
		}
		return null;
	}
	
	/**
	 * Callers without the get permission receive an empty list instead of an exception.
	 */
	public List<IAggregatedDataSource> getDataSources() {
		if( canGetDataSources() )
			return CollectionUtilities.unmodifiableList(sources);
		else
			return Collections.emptyList();
	}
	
	private void notifyChanged() {
		for( XAggregatedDataSourceManager.Listener listener : getListenerArray(XAggregatedDataSourceManager.Listener.class) )
			listener.dataSourcesDidChange(this);
	}

	/**
	 * Matches matrices by identity with the given source, so a distinct but equivalent source
	 * instance is not counted; ensureDataSource rebinds matrices to the listed instance for this
	 * reason.
	 */
	public List<QAggregationMatrix> getReferences(IAggregatedDataSource datasource) {
		List<QAggregationMatrix> matrices = CollectionUtilities.createArrayList();
		for (QMatrix matrix : model.getMatrices()) {
			QAggregationMatrix agg = matrix.getInterface(QAggregationMatrix.class);
			if( agg != null && agg.getDataSource() == datasource )
				matrices.add(agg);
		}
		return matrices;
	}
	
	public void removeDataSource(final IAggregatedDataSource dataSource) {
		cCanRemoveDataSource.assertPermission(this, dataSource);
		
		// Only a source that was actually listed causes matrices to be unlinked and listeners to
		// be told; the source leaves the list before its referencing matrices are unlinked.
		if( sources.remove(dataSource) ) {
			CurrentSession.performInsecurely(new VoidOperation() {
				public void execute() {
					List<QAggregationMatrix> matrices = getReferences(dataSource);
					for (QAggregationMatrix matrix : matrices) {
						matrix.unlink();
					}
				}
			});
			new ListenerChange(dataSource, dataSourceListener, false).post();
			notifyChanged();
		}
	}
	
	
	/**
	 * getXMLTagValue and setXMLTagValue pick the tag by identity with these static instances.
	 */
	private static XMLTag cModelTag =  XMLObjectTag.createGlobalObjectTag("model", QInternalModel.cFactory);
	private static XMLTag cDataSourcesTag =  new XMLListTag("datasources", ChangeList.class, XMLObjectTag.createGlobalObjectTag("datasource", IAggregatedDataSource.cRegistry)); 
	
	public List<XMLTag> getXMLTags() { 
		List<XMLTag> list = CollectionUtilities.createArrayList();
		list.add(cModelTag);
		list.add(cDataSourcesTag);
		return list; 
	}
	
	public Object getXMLTagValue(XMLTag tag) {
		if (tag == cModelTag)
			return model;
		else if (tag == cDataSourcesTag)
			return sources;
		else
			throw new InvalidTagException(this, tag);
	}
	public void setXMLTagValue(XMLTag tag, Object value) {
		if (tag == cModelTag)
        {
			model = (QInternalModel) value;
            if (model == null)
            {
                // A null model value falls back to the model that the XML context holds under the
                // engine's model key.
                model = (QInternalModel) XMLContext.getCurrentContext().peek("com.sytalin.engine.internal.Model");
            }
            model.addListener(modelListener);
        }
		else if (tag == cDataSourcesTag)
		{
			// The list is rebuilt from the stored entries; entries that are not aggregated data
			// sources are skipped, and the rest go through _addDataSource with its renaming and
			// listener registration.
			sources = ChangeList.create();
			List<?> values = (List<?>) value;
			for (Object v : values) {
				if( v instanceof IAggregatedDataSource )
					_addDataSource((IAggregatedDataSource) v);
			}
			
	        // Always add the data sources of aggregation matrices to the list
            if( model == null ) model = (QInternalModel) XMLContext.getCurrentContext().peek("com.sytalin.engine.internal.Model");
	        // Sources found on matrices are appended directly, without the label renaming,
	        // listener registration or notification that _addDataSource performs.
	        for (QMatrix matrix : model.getMatrices())
	        {
	            QAggregationMatrix am = matrix.getInterface(QAggregationMatrix.class);
	            if( am == null )
	                continue;
	            
	            IAggregatedDataSource ds = am.getDataSource();
	            if( ds != null && !sources.contains(ds) )
	                sources.add(ds);
	        }
		}
		else
			throw new InvalidTagException(this, tag);
	}
	
	/**
	 * Reuses a listed source that isEquivalentTo the matrix's source and points the matrix at it,
	 * so matrices end up sharing one instance; only when none matches is the source added through
	 * addDataSource, which asserts the add permission.
	 */
	protected void ensureDataSource(AggregationMatrix matrix) {
		IAggregatedDataSource ds = matrix.getDataSource();
		if( ds == null ) return;
		
		for (IAggregatedDataSource current : sources) {
			if( current.isEquivalentTo(ds) ) {
				matrix.setDataSource(current);
				return;
			}
		}
		addDataSource(ds);
	}
}
