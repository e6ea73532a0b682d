/*
 * Keeps a map from two-dimensional data source configurations to directory names under one stores
 * directory, stored on disk as stores.xml. Each public call first reloads the map if the file
 * changed since the last read or write here, then edits the map and writes it back at once.
 * Construction loads the map and prunes it: it drops entries whose directory vanished or is more
 * than thirty days old, and deletes old or unmapped DATA_ directories on a background thread.
 */
package com.sytalin.aggregation.core.internal.columnstore;

import com.subx.general.core.iapi.logging.StaticLoggerFactory;
import com.subx.general.core.iapi.privilege.Priv;
import com.subx.general.core.iapi.role.CurrentSession;
import com.subx.general.core.iapi.util.FileUtilities;
import com.subx.general.core.iapi.util.FileUtils;
import com.subx.general.core.iapi.util.ObjectUtilities;
import com.subx.general.core.iapi.xml.XMLMapTag;
import com.subx.general.core.iapi.xml.XMLReader;
import com.subx.general.core.iapi.xml.XMLStringTag;
import com.subx.general.core.iapi.xml.XMLWriter;
import com.subx.general.data.core.api.XTwoDimensionalDataSourceConfiguration;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ColumnStoreFileCache
{
    /**
     * 1000 * 60 * 60 * 24 * 30 = 2,592,000,000 ms; the long literal keeps the product from
     * overflowing int.
     */
    private static final long THIRTY_DAYS_MILLIS = 1000l * 60 * 60 * 24 * 30;
    /**
     * Stored as a map keyed by the configuration's plain-map form, with the directory name as
     * value; ensureUpToDate and commit convert to and from XTwoDimensionalDataSourceConfiguration.
     */
    private static final XMLMapTag cStoresMapTag = new XMLMapTag("stores", new XMLMapTag("data-config", String.class, null), new XMLStringTag("path"));
    private static final String cPrefix = "DATA_";
    private File storesDirectory, storesMapFile;
    /**
     * Modification time of stores.xml as last read or written by this instance; -1 forces the
     * first read.
     */
    private long lastModification = -1;
    private Map<XTwoDimensionalDataSourceConfiguration, String> storesMap;

    public ColumnStoreFileCache(File storesDirectory)
    {
        this.storesDirectory = storesDirectory;
        this.storesMapFile = new File(storesDirectory, "stores.xml");
        ensureUpToDate();
        cleanupStore();
    }

    private void cleanupStore()
    {
        // Stray directories carry the prefix but are not a value in the map.
        Set<String> validFiles = new HashSet<>(storesMap.values());
        List<File> toDelete = new ArrayList<File>();
        for (File file : FileUtilities.listFiles(storesDirectory)){
            if (file.isDirectory() && file.getName().startsWith(cPrefix) && !validFiles.contains(file.getName())){
                toDelete.add(file);
            }
        }

        boolean changed = false;
        // Example: a directory last modified before now minus 2,592,000,000 ms is expired; it is
        // queued for deletion and removed from the map.
        long timeCriteria = System.currentTimeMillis() - THIRTY_DAYS_MILLIS;
        Iterator<Map.Entry<XTwoDimensionalDataSourceConfiguration, String>> entries = storesMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<XTwoDimensionalDataSourceConfiguration, String> e = entries.next();
            File file = new File(storesDirectory, e.getValue());
            // An entry whose directory is gone is only dropped from the map, with nothing to
            // delete.
            if (!file.isDirectory()){
                entries.remove();
                changed = true;
            } else if (file.lastModified() < timeCriteria){
                toDelete.add(file);
                entries.remove();
                changed = true;
            }
        }

        if (toDelete.size() > 0){
            // Deletion runs on a separate thread so construction does not wait; generate also
            // checks the disk, so a name still being deleted is not handed out again.
            new Thread(() -> toDelete.stream().forEach(FileUtils::delete)).start();
        }

        if (changed){
            commit();
        }
    }

    public synchronized File getTableDirectory(XTwoDimensionalDataSourceConfiguration twoDimensionalSourceConfig)
    {
        ensureUpToDate();
        // Lookup depends on the configuration's equals and hashCode.
        String file = storesMap.get(twoDimensionalSourceConfig);
        if (file == null) {
            // A new configuration gets a fresh name, which is recorded and committed before the
            // path is returned; the directory itself is not created here.
            file = generate();
            this.storesMap.put(twoDimensionalSourceConfig, file);
            commit();
        }
        return new File(storesDirectory, file);
    }

    public synchronized void clearTableDirectory(XTwoDimensionalDataSourceConfiguration twoDimensionalSourceConfig)
    {
        ensureUpToDate();
        // Only the map entry is removed; the directory stays on disk until a later cleanupStore
        // finds it unmapped.
        this.storesMap.remove(twoDimensionalSourceConfig);
        commit();
    }

    private void ensureUpToDate()
    {
        Priv.doPrivileged(() -> {
            if(storesMapFile.exists()){
                // Reloads when nothing is loaded yet, or when the file is newer than this
                // instance's last read or write.
                if(this.storesMap == null || lastModification < storesMapFile.lastModified()){
                    try (FileReader fr = new FileReader(storesMapFile)){
                        @SuppressWarnings("unchecked")
                        Map<Map<String, Object>, String> legacyFormat = (Map<Map<String, Object>, String>) ObjectUtilities.cast(CurrentSession.performInsecurely(() -> {
                            return XMLReader.readInput(cStoresMapTag , fr);
                        }));
                        this.storesMap = legacyFormat.entrySet().stream()
                            .collect(Collectors.toMap(entry -> XTwoDimensionalDataSourceConfiguration.createFromMap(entry.getKey()), Map.Entry::getValue));
                        lastModification = storesMapFile.lastModified();
                    } catch (Exception e) {
                        storesMap = new HashMap<XTwoDimensionalDataSourceConfiguration, String>();
                        StaticLoggerFactory.getLogger(ColumnStoreFileCache.class).error("Unable to read Columstore cache config file due to", e);
                        if (!storesMapFile.delete()){
                            throw new RuntimeException("Columnstore table configuration file corrupted and unable to recover.", e);
                        }
                    }
                }
            } else if(this.storesMap == null){
                this.storesMap = new HashMap<XTwoDimensionalDataSourceConfiguration, String>();
            }
        });
    }

    private void commit()
    {
        try (FileWriter writer = new FileWriter(storesMapFile)){
            // Rewrites the whole file, and lastModification is taken inside the writer block so
            // this instance's own write does not count as a newer file.
            Map<Map<String, Object>, String> legacyFormat = this.storesMap.entrySet().stream()
                    .collect(Collectors.toMap(entry -> entry.getKey().asMap(), Map.Entry::getValue));
            XMLWriter.writeOutput(legacyFormat, writer, cStoresMapTag);
            this.lastModification = storesMapFile.lastModified();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private String generate()
    {
        // Names are DATA_ plus the current milliseconds, bumped by one until neither the map nor
        // the disk uses the name; for example, if DATA_1000 is taken, DATA_1001 is tried next.
        long stamp = System.currentTimeMillis();
        String name = cPrefix + stamp;
        while (storesMap.containsValue(name) || new File(storesDirectory, name).exists()) {
            name = cPrefix + (++stamp);
        }
        return name;
    }
}
