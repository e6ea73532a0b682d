/*
 * Stores aggregated data sources as an XML list in a datasources.xml configuration node, one per
 * configuration scope. getSources reads the user or system node for a scope and drops any parsed
 * entry that is not an IAggregatedDataSource, and getAllSources concatenates that over every
 * dynamic scope. addSource and removeSource are read-modify-write: they re-read the scope's list,
 * match entries by label and pass the whole list to commit, which rewrites the file. Both do
 * nothing, with no error, when canChange reports the scope's path as not writable.
 */
package com.sytalin.aggregation.core.internal;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceLibrary;
import com.subx.general.core.api.plugin.ConfigurationScope;
import com.subx.general.core.api.preferences.IConfiguration;
import com.subx.general.core.api.preferences.IConfigurationNode;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.xml.XMLFileReader;
import com.subx.general.core.iapi.xml.XMLFileWriter;
import com.subx.general.core.iapi.xml.XMLListTag;
import com.subx.general.core.iapi.xml.XMLObjectTag;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class DataSourceLibrary implements XAggregatedDataSourceLibrary {

    private DataSourceLibrary() {
    }

    /**
     * Shared instance; the private constructor keeps other code from creating more.
     */
    public static DataSourceLibrary cInstance = new DataSourceLibrary();

    /**
     * Sources are appended scope by scope in the order getAvailableScopes returns them, and labels
     * are not de-duplicated across scopes, so one label can appear once per scope.
     */
    public List<IAggregatedDataSource> getAllSources() {
        List<IAggregatedDataSource> answer = CollectionUtilities.createArrayList();
        List<ConfigurationScope> scopes = getAvailableScopes();
        for (ConfigurationScope scope : scopes) {
            List<IAggregatedDataSource> sources = getSources(scope);
            answer.addAll(sources);
        }
        return answer;
    }

    public List<ConfigurationScope> getAvailableScopes() {
        return Arrays.asList(ConfigurationScope.getAllDynamicScopes());
    }

    private static final String cDataSourceFile = "datasources.xml";

    /**
     * One tag serves both reading and writing: a datasources list whose source elements are
     * resolved through IAggregatedDataSource.cRegistry.
     */
    private static final XMLTag cAggregatedDataSourceListTag = new XMLListTag("datasources", XMLObjectTag.createGlobalObjectTag("source", IAggregatedDataSource.cRegistry));

    @SuppressWarnings("unchecked")
    public List<IAggregatedDataSource> getSources(ConfigurationScope scope) {
        IConfiguration config = IConfiguration.cFactory.create();
        InputStream iStream;
        // Only UserScope reads the user node; every other scope falls through to the system node.
        if (scope.equals(ConfigurationScope.UserScope)) {
            iStream = config.getUserConfigurationNode(Plugin.cInstance.getId(), cDataSourceFile).getInputStream();
        } else {
            iStream = config.getSystemConfigurationNode(Plugin.cInstance.getId(), cDataSourceFile).getInputStream();
        }
        // A null stream means there is nothing stored for the scope, and an empty modifiable list
        // is returned so addSource can append to it.
        if (iStream != null) {
            try {
                Reader reader = new InputStreamReader(iStream);
                try {
                    List<?> answer = (List<?>) XMLFileReader.readFile(cAggregatedDataSourceListTag, reader);
                    // Entries of any other type are removed in place so the unchecked cast below
                    // holds for every remaining element; this needs the list from readFile to
                    // support Iterator.remove.
                    Iterator<?> iter = answer.iterator();
                    while (iter.hasNext()) {
                        Object source = iter.next();
                        if (!(source instanceof IAggregatedDataSource)) {
                            iter.remove();
                        }
                    }
                    return (List<IAggregatedDataSource>) answer;
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                // IO failures reach callers as a RuntimeException wrapping the IOException.
                throw new RuntimeException(e);
            }
        } else {
            return CollectionUtilities.createArrayList();
        }
    }

    /**
     * Replaces the whole stored list for the scope, so sources must be the complete new content,
     * not just the changes.
     */
    private void commit(ConfigurationScope scope, List<IAggregatedDataSource> sources) {
        IConfigurationNode config = IConfiguration.cFactory.create().getConfigurationNode(scope, Plugin.cInstance.getId(), cDataSourceFile);
        OutputStream oStream = config.getOutputStream();
        // Throws instead of returning quietly, so a caller that passed canChange can still fail
        // here if the node has no stream or refuses writes.
        if (oStream != null && config.canWrite()) {
            try {
                Writer writer = new OutputStreamWriter(oStream);
                try {
                    XMLFileWriter.writeFile(sources, writer, cAggregatedDataSourceListTag);
                } finally {
                    writer.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            throw new RuntimeException("Cannot write to configuration: " + config);
        }
    }

    /**
     * Add-or-replace: the first stored source whose label equals the new one's is removed and the
     * new source goes at the end. Example: stored [A, B] labelled "a" and "b" plus a new source
     * labelled "a" gives [B, new].
     */
    public void addSource(ConfigurationScope scope, IAggregatedDataSource source) {
        if (canChange(scope)) {
            List<IAggregatedDataSource> sources = getSources(scope);
            Iterator<IAggregatedDataSource> iter = sources.iterator();
            while (iter.hasNext()) {
                IAggregatedDataSource s = iter.next();
                if (s.getLabel().equals(source.getLabel())) {
                    iter.remove();
                    break;
                }
            }
            sources.add(source);
            commit(scope, sources);
        }
    }

    /**
     * Removes at most the first entry with a matching label, and rewrites the file even when
     * nothing matched.
     */
    public void removeSource(ConfigurationScope scope, IAggregatedDataSource source) {
        if (canChange(scope)) {
            List<IAggregatedDataSource> sources = getSources(scope);
            Iterator<IAggregatedDataSource> iter = sources.iterator();
            while (iter.hasNext()) {
                IAggregatedDataSource s = iter.next();
                if (s.getLabel().equals(source.getLabel())) {
                    iter.remove();
                    break;
                }
            }
            commit(scope, sources);
        }
    }

    /**
     * Uses the same UserScope-versus-everything-else split as getSources, checked on the plugin's
     * configuration path.
     */
    public boolean canChange(ConfigurationScope scope) {
        boolean answer;
        IConfiguration node = IConfiguration.cFactory.create();
        if (scope.equals(ConfigurationScope.UserScope)) {
            answer = node.canWriteToUserConfigurationPath(Plugin.cInstance.getId());
        } else {
            answer = node.canWriteToSystemConfigurationPath(Plugin.cInstance.getId());
        }
        return answer;
    }

    /**
     * Returns the first source whose label equals name, or null when none does; a null name never
     * matches because equals is called on the stored label.
     */
    public IAggregatedDataSource getDataSource(ConfigurationScope scope, String name) {
        List<IAggregatedDataSource> sources = getSources(scope);
        for (IAggregatedDataSource source : sources) {
            if (source.getLabel().equals(name)) {
                return source;
            }
        }
        return null;
    }

}
