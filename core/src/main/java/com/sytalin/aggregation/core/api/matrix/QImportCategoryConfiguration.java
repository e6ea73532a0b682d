package com.sytalin.aggregation.core.api.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.internal.matrix.DataCategoryConfiguration;
import com.sytalin.aggregation.core.internal.matrix.HistoryCategoryConfiguration;
import com.sytalin.aggregation.core.internal.matrix.QuantizedCategoryConfiguration;
import com.sytalin.engine.api.QCategory;
import com.subx.general.core.api.SubxPublicCloneable;
import com.subx.general.core.api.factory.IFactoryRegistry;
import com.subx.general.core.api.xml.IXMLable;
import com.subx.general.core.iapi.factory.AbstractFactoryRegistry;
import com.subx.general.core.iapi.factory.GenericFactory;

/**
 * Basic shared methods between the various import matrix category configurations.
 */
public interface QImportCategoryConfiguration extends IXMLable, SubxPublicCloneable {

    /**
     * Registry of the factories for the known category configuration types.
     */
    IFactoryRegistry<QImportCategoryConfiguration> REGISTRY = new AbstractFactoryRegistry<QImportCategoryConfiguration>() {
        // Fills the registry with one factory per key. Renaming a key breaks every lookup made
        // under the old name.
        @Override
        protected void prime() {
            // Keys are marked NON-NLS because they are identifiers, not display text, and must not
            // be translated.
            register("data", GenericFactory.create(DataCategoryConfiguration.class)); //$NON-NLS-1$
            register("quantized", GenericFactory.create(QuantizedCategoryConfiguration.class)); //$NON-NLS-1$
            register("history", GenericFactory.create(HistoryCategoryConfiguration.class)); //$NON-NLS-1$
        }

        // Tells the registry that every registered factory produces a
        // QImportCategoryConfiguration.
        @Override
        public Class<QImportCategoryConfiguration> getProducedType() {
            return QImportCategoryConfiguration.class;
        }
    };

    /**
     * @return <code>false</code> if {@link #getCategoryName()} returns the <i>original</i> category name
     */
    boolean isCategoryNameChanged();

    /**
     * Check isCategoryNameChanged to tell whether this is the original name or a changed one.
     */
    String getCategoryName();

    /**
     * Create a new configuration with the category name changed
     * 
     * @param name
     * @return a brand 🆕 <code>QImportCategoryConfiguration</code>
     */
    QImportCategoryConfiguration changedCategoryName(String name);

    /**
     * Create a new configuration with the source changed
     * 
     * @param source
     * @return a brand 🆕 <code>QImportCategoryConfiguration</code>
     */
    QImportCategoryConfiguration changedSource(IAggregatedDataSource source);

    /**
     * Take this configuration and type it up into the newly created importCategory it represents.
     * 
     * @return The newly created category
     */
    QCategory realize();

    /**
     * Overridden to return the interface type; the data and history configurations narrow it
     * further.
     */
    @Override
    QImportCategoryConfiguration clone();

}
