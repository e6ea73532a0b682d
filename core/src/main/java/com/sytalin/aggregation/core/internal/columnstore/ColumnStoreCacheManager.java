/*
 * Resolves a per-user directory under the plugin's "store" configuration node, creates it if
 * missing, and passes every table-directory lookup or clear to one ColumnStoreFileCache built over
 * that directory.
 */
package com.sytalin.aggregation.core.internal.columnstore;

import com.sytalin.aggregation.core.api.columnstore.IColumnStoreCacheManager;
import com.sytalin.aggregation.core.internal.Plugin;
import com.subx.general.core.api.plugin.ConfigurationScope;
import com.subx.general.core.api.preferences.IConfiguration;
import com.subx.general.data.core.api.XTwoDimensionalDataSourceConfiguration;

import java.io.File;

public class ColumnStoreCacheManager implements IColumnStoreCacheManager
{
    private ColumnStoreFileCache cache;

    public ColumnStoreCacheManager()
    {
        File storesDirectory = IConfiguration.create().getConfigurationNode(ConfigurationScope.UserScope, Plugin.getNamespace(), "store").getAsFile();
        // The directory has to exist before the cache is built, because the cache constructor at
        // once reads stores.xml inside it and may rewrite it.
        storesDirectory.mkdirs();
        this.cache = new ColumnStoreFileCache(storesDirectory);
    }

    @Override
    public File getTableDirectory(XTwoDimensionalDataSourceConfiguration twoDimensionalSourceConfig)
    {
        return cache.getTableDirectory(twoDimensionalSourceConfig);
    }

    @Override
    public void clearTableDirectory(XTwoDimensionalDataSourceConfiguration twoDimensionalSourceConfig)
    {
        cache.clearTableDirectory(twoDimensionalSourceConfig);
    }
}
