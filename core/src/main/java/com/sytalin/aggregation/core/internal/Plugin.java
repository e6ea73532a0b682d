/*
 * Wires the aggregation core into the host framework when the plugin starts, and removes its XML
 * and data-source registrations when it stops. start fetches the document application and
 * registers a cache manager default, a rendezvous handler, a preferences group and a dirty-state
 * tracker. It then maps XML tag names to classes, registries and enum-like types so that saved
 * aggregation objects can be written and read back. It also registers the drill-down
 * two-dimensional data source factory and, last of all, warms up the aggregation matrices of each
 * document already open. stop removes the XML tag, type-tag and data-source registrations by the
 * same keys.
 */
package com.sytalin.aggregation.core.internal;

import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.QueryField;
import com.sytalin.aggregation.core.api.columnstore.IColumnStoreCacheManager;
import com.sytalin.aggregation.core.api.matrix.ImportOptions;
import com.sytalin.aggregation.core.api.matrix.UpdateBehavior;
import com.sytalin.aggregation.core.api.qualifier.Comparator;
import com.sytalin.aggregation.core.api.qualifier.XLogicalQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.iapi.DataNavPreferences;
import com.sytalin.aggregation.core.iapi.drilldown.DrillDownSourceConfiguration;
import com.sytalin.aggregation.core.iapi.drilldown.DrillDownTwoDimensionalDataSourceFactory;
import com.sytalin.aggregation.core.iapi.matrix.IQuantizedFieldRendezvousHandler;
import com.sytalin.aggregation.core.internal.columnstore.ColumnStoreCacheManager;
import com.sytalin.aggregation.core.internal.matrix.DataImportDirtyStateTracker;
import com.sytalin.core.api.QModelDocument;
import com.sytalin.core.api.QModelDocumentApplication;
import com.sytalin.dirtycells.core.api.IDirtyStateTracker;
import com.subx.framework.IPlugin;
import com.subx.general.core.api.XServiceProviderRegistry;
import com.subx.general.core.api.context.XGlobalContext;
import com.subx.general.core.api.preferences.PreferencesRegistry;
import com.subx.general.core.iapi.property.XXMLTagRegistry;
import com.subx.general.core.iapi.xml.XMLableRegistry;
import com.subx.general.data.core.iapi.TwoDimensionalDataSourceRegistry;

/**
 * This is an aggregation plugin.
 *
 */
public class Plugin extends IPlugin.Adapter {

    /**
     * id of this plugin
     *
     */
    public static String getNamespace() {
        // The same string serves as the plugin id through getId and as the prefix of most of the
        // XML tag names registered in start.
        return "com.sytalin.aggregation.core"; //$NON-NLS-1$
    }

    /**
     * @see com.subx.framework.IPlugin#start()
     */
    @Override
    public void start() throws Exception {
        super.start();

        // Fetched up front and cast to the concrete application type; it is used only at the end,
        // to list the open documents for warm-up.
        QModelDocumentApplication qDocumentApplication = (QModelDocumentApplication)QModelDocumentApplication.cFactory.getInstance();

        // Makes ColumnStoreCacheManager the default implementation looked up for
        // IColumnStoreCacheManager.
        XServiceProviderRegistry.INSTANCE.registerDefaultImplementation(IColumnStoreCacheManager.class, ColumnStoreCacheManager.class, true);

        // The default handler is stored in the global context under its interface type, so a
        // lookup by IQuantizedFieldRendezvousHandler yields this instance.
        XGlobalContext.cInstance.register(IQuantizedFieldRendezvousHandler.class, new IQuantizedFieldRendezvousHandler.Default());

        PreferencesRegistry.instance().registerPreferencesGroup(DataNavPreferences.class);
        // Replaces the tracker instance held by the shared IDirtyStateTracker factory with the
        // data-import tracker.
        IDirtyStateTracker.FACTORY.setInstance(new DataImportDirtyStateTracker());

        XMLableRegistry xmlRegistry = XMLableRegistry.instance();
        // register binds a tag name to one concrete class, while the registerRegistry calls below
        // bind a tag name to a registry of implementations of an interface.
        xmlRegistry.register("com.sytalin.aggregation.core.AggregatedDataSourceManager", AggregatedDataSourceManager.class); //$NON-NLS-1$

        xmlRegistry.registerRegistry("com.sytalin.aggregation.core.AggregatedDataSource", IAggregatedDataSource.cRegistry); //$NON-NLS-1$
        xmlRegistry.registerRegistry("com.sytalin.aggregation.core.AggregationField", IAggregationField.cRegistry); //$NON-NLS-1$
        xmlRegistry.registerRegistry("com.sytalin.aggregation.core.Summarizer", ISummarizer.cRegistry); //$NON-NLS-1$
        xmlRegistry.registerRegistry("com.sytalin.aggregation.core.Quantizer", IQuantizer.cRegistry); //$NON-NLS-1$
        xmlRegistry.registerRegistry("com.sytalin.aggregation.core.QueryField", QueryField.cRegistry); //$NON-NLS-1$
        xmlRegistry.registerRegistry("com.sytalin.aggregation.core.QualifierTerms", XQualifierTerm.cRegistry); //$NON-NLS-1$

        // Unlike the plain class registrations around it, this one also passes the class's
        // factory.
        xmlRegistry.register("com.sytalin.aggregation.core.DrillDownSourceConfig", DrillDownSourceConfiguration.class, DrillDownSourceConfiguration.cFactory); //$NON-NLS-1$
        xmlRegistry.register("com.sytalin.dataimport.core.ImportOptions", ImportOptions.class); //$NON-NLS-1$

        // Type-tag registrations take the class first and the tag name second, the reverse of the
        // XMLableRegistry argument order above.
        XXMLTagRegistry.cInstance.register(XLogicalQualifierTerm.Type.class, "com.sytalin.aggregation.core.LogicalType"); //$NON-NLS-1$
        XXMLTagRegistry.cInstance.register(Comparator.class, "com.sytalin.aggregation.core.Comparator"); //$NON-NLS-1$
        XXMLTagRegistry.cInstance.register(DateTimeField.class,"com.sytalin.aggregation.core.DateTimeField"); //$NON-NLS-1$
        XXMLTagRegistry.cInstance.register(UpdateBehavior.class, "com.sytalin.dataimport.core.UpdateBehavior"); //$NON-NLS-1$        

        // This id must match the one passed to unregister in stop.
        TwoDimensionalDataSourceRegistry.instance().register("com.sytalin.aggregation.DrillDown2DDataSource", //$NON-NLS-1$
                        new DrillDownTwoDimensionalDataSourceFactory());

        // Runs after every registration above, so each open document is warmed up with those
        // registrations in place; documents opened later are not covered by this loop.
        AggregationMatrixWarmup amw = new AggregationMatrixWarmup();
        for (QModelDocument doc : qDocumentApplication.getOpenDocuments()) {
            amw.warmUp(doc);
        }
    }
    
    
    /**
     * @see com.subx.framework.IPlugin#stop()
     */
    public void stop() throws Exception {
        // Registrations are removed by name here, so each key must be spelled exactly as it was in
        // start.
        XMLableRegistry xmlRegistry = XMLableRegistry.instance();

        xmlRegistry.unregister("com.sytalin.aggregation.core.AggregatedDataSourceManager"); //$NON-NLS-1$
        xmlRegistry.unregister("com.sytalin.aggregation.core.AggregatedDataSource"); //$NON-NLS-1$
        xmlRegistry.unregister("com.sytalin.aggregation.core.AggregationField"); //$NON-NLS-1$
        xmlRegistry.unregister("com.sytalin.aggregation.core.Summarizer"); //$NON-NLS-1$
        xmlRegistry.unregister("com.sytalin.aggregation.core.Quantizer"); //$NON-NLS-1$
        xmlRegistry.unregister("com.sytalin.aggregation.core.QueryField"); //$NON-NLS-1$
        xmlRegistry.unregister("com.sytalin.aggregation.core.QualifierTerms"); //$NON-NLS-1$
        xmlRegistry.unregister("com.sytalin.aggregation.core.DrillDownSourceConfig"); //$NON-NLS-1$
        xmlRegistry.unregister("com.sytalin.dataimport.core.ImportOptions"); //$NON-NLS-1$
        
        // Type tags are removed by class rather than by tag name.
        XXMLTagRegistry.cInstance.unregister(XLogicalQualifierTerm.Type.class);
        XXMLTagRegistry.cInstance.unregister(Comparator.class);
        XXMLTagRegistry.cInstance.unregister(DateTimeField.class);
        XXMLTagRegistry.cInstance.unregister(UpdateBehavior.class);
        
        TwoDimensionalDataSourceRegistry.instance().unregister("com.sytalin.aggregation.DrillDown2DDataSource"); //$NON-NLS-1$
    }


    public String getId() {
        return getNamespace();
    }
}
