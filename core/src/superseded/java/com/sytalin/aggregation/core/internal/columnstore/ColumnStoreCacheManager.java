/*
 * Maps each source configuration, a map of settings, to a directory name under a per-user store
 * directory, and keeps that mapping as XML in stores.xml. The one instance is built eagerly: its
 * constructor finds the directory, loads the mapping and starts a background thread that deletes
 * DATA_ directories the mapping no longer references. The synchronized getTableDirectory and
 * clearTableDirectory share one pattern: each reloads the mapping if the file changed on disk,
 * then changes it and writes the whole mapping back.
 */
package com.sytalin.aggregation.core.internal.columnstore;

import com.sytalin.aggregation.core.internal.Plugin;
import com.subx.general.core.api.operation.IOperation;
import com.subx.general.core.api.plugin.ConfigurationScope;
import com.subx.general.core.api.preferences.IConfiguration;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.privilege.PrivilegedBlock;
import com.subx.general.core.iapi.role.CurrentSession;
import com.subx.general.core.iapi.util.FileUtils;
import com.subx.general.core.iapi.xml.XMLFileReader;
import com.subx.general.core.iapi.xml.XMLFileWriter;
import com.subx.general.core.iapi.xml.XMLMapTag;
import com.subx.general.core.iapi.xml.XMLStringTag;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.AccessController;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ColumnStoreCacheManager {
	
	/**
	 * Shape of stores.xml: keys go through the nested data-config map tag and values are written
	 * as path strings.
	 */
	private static final XMLMapTag cStoresMapTag = 
		new XMLMapTag( "stores", new XMLMapTag( "data-config", String.class, null), new XMLStringTag( "path" ) );//$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Generated directory names carry this prefix, and the constructor only deletes directories
	 * that have it, so other content in the store directory is left alone.
	 */
	private static final String cPrefix = "DATA_"; //$NON-NLS-1$
	
	private static final ColumnStoreCacheManager cInstance = new ColumnStoreCacheManager();
	public static ColumnStoreCacheManager instance() {
		return cInstance;
	}

	/**
	 * Holds -1 until the first read or write; otherwise it is the file timestamp seen at the last
	 * read or commit.
	 */
	private long lastModification = -1;
	/**
	 * Keys are whole source configuration maps, so lookups depend on map content equality; values
	 * are directory names relative to storesDirectory.
	 */
	private Map<Map<String,Object>, String> storesMap;
	private File storesDirectory;
	private File storesMapFile;

	private ColumnStoreCacheManager() {
		storesDirectory = IConfiguration.cFactory.create().getConfigurationNode(ConfigurationScope.UserScope, Plugin.cInstance.getId(), "store").getAsFile(); //$NON-NLS-1$
		storesDirectory.mkdirs();
		storesMapFile = new File( storesDirectory, "stores.xml" ); //$NON-NLS-1$
		// Must run before storesMap.values() is read below; afterwards storesMap is non-null.
		ensureUpToDate();
		final Set<String> validFiles = CollectionUtilities.createHashSet( storesMap.values() );
		final List<File> toDelete = CollectionUtilities.createArrayList();
		for (File file : storesDirectory.listFiles()) {
			if ( file.isDirectory() && file.getName().startsWith(cPrefix) ) {
				if ( !validFiles.contains( file.getName() ) ) {
					toDelete.add( file );
				}
			}
		}
		// Deleting on a separate thread lets the constructor return without waiting for recursive
		// deletes of old directories.
		if ( ! toDelete.isEmpty() ) {
			// delete later in a separate thread
			new Thread( new Runnable() {
				@Override
				public void run() {
					for (File file : toDelete) {
						FileUtils.delete( file );
					}
				}
			} ).start();
		}
	}
	
	/**
	 * On the first request for a configuration a unique name is generated and committed at once,
	 * so later calls, even from a later instance reading the file, return the same directory; the
	 * directory itself is not created here.
	 */
	public synchronized File getTableDirectory( Map<String,Object> twoDimensionalSourceConfig ) {
		ensureUpToDate();
		String fileName = storesMap.get( twoDimensionalSourceConfig );
		if ( fileName == null ) {
			fileName = generate();
			storesMap.put( twoDimensionalSourceConfig, fileName );
			commit();
		}
		return new File( storesDirectory,  fileName );
	}
	
	/**
	 * The directory stays on disk; once unreferenced, it is deleted when a later instance's
	 * constructor scans the store directory.
	 */
	public synchronized void clearTableDirectory( Map<String,Object> twoDimensionalSourceConfig ) {
		ensureUpToDate();
		storesMap.remove( twoDimensionalSourceConfig );
		commit();
	}

	/**
	 * If the file exists and the map is null or the file is newer, the map is reread; if there is
	 * no file and no map, it starts empty; if there is no file but a map in memory, the map is
	 * kept. Read errors are rethrown as RuntimeException.
	 */
	private void ensureUpToDate() {
		AccessController.doPrivileged( new PrivilegedBlock() {
			@Override
			protected void perform() {
				if ( storesMapFile.exists() ) {
					if( storesMap == null || lastModification < storesMapFile.lastModified() ) {
						try {
							final FileReader fr = new FileReader( storesMapFile );
							try {
								storesMap = (Map<Map<String,Object>, String>) CurrentSession.performInsecurely(
										new IOperation<Map<Map<String, Object>, String>>(){
											@Override
											public Map<Map<String, Object>, String> perform() {
												return XMLFileReader.<Map<Map<String, Object>, String>>readFile(cStoresMapTag, fr);
											}
								});
							} finally {
								fr.close();
							}
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
						lastModification = storesMapFile.lastModified();
					}
				}
				else if ( storesMap == null ) {
					storesMap = CollectionUtilities.createHashMap();
				}
			}
		});
	}
	
	/**
	 * Rewrites the whole map and records the new file timestamp, so the next ensureUpToDate does
	 * not reread this process's own write.
	 */
	private void commit() {
		try {
			FileWriter writer = new FileWriter( storesMapFile );
			try {
				XMLFileWriter.writeFile( storesMap, writer, cStoresMapTag );
				lastModification = storesMapFile.lastModified();
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Starting from the current millis, e.g. 1000, DATA_1000 is taken if unused, otherwise
	 * DATA_1001 and so on, skipping names already in the map or present on disk.
	 */
	private String generate() {
		long stamp = System.currentTimeMillis();
		while ( storesMap.containsValue( cPrefix + stamp ) || new File( storesDirectory, cPrefix + stamp ).exists() ) {
			stamp++;
		}
		return cPrefix + stamp;
	}
}
