/*
 * Stores named aggregated data sources in a datasources.xml configuration file, one per
 * configuration scope. Every read parses the file again. Every change reads the scope's list,
 * edits it in memory and writes the whole list back, with nothing cached between calls. Sources
 * are matched by label, so labels act as keys within a scope. getAllSources concatenates the lists
 * of all dynamic scopes in order, so the same label can appear once per scope.
 */
package com.sytalin.aggregation.core.internal;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceLibrary;
import com.subx.general.core.api.permission.PermissionException;
import com.subx.general.core.api.plugin.ConfigurationScope;
import com.subx.general.core.api.preferences.IConfiguration;
import com.subx.general.core.api.preferences.IConfigurationNode;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.util.ObjectUtilities;
import com.subx.general.core.iapi.xml.XMLListTag;
import com.subx.general.core.iapi.xml.XMLObjectTag;
import com.subx.general.core.iapi.xml.XMLReader;
import com.subx.general.core.iapi.xml.XMLWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

public class DataSourceLibrary implements XAggregatedDataSourceLibrary
{

	private DataSourceLibrary()
	{

	}
	private final static String cDataSourceFile = "datasources.xml";

	/**
	 * The private constructor leaves this as the only instance.
	 */
	public static DataSourceLibrary cInstance = new DataSourceLibrary();

	@Override
	public List<IAggregatedDataSource> getAllSources()
	{
		List<IAggregatedDataSource> list = new ArrayList<>();
		for(ConfigurationScope scope : getAvailableScopes())
		{
			list.addAll(getSources(scope));
		}

		return list;
	}

	@Override
	public List<ConfigurationScope> getAvailableScopes()
	{
		return Arrays.asList(ConfigurationScope.getAllDynamicScopes());
	}

	/**
	 * One tag serves both getSources and commit: a "datasources" element whose "source" children
	 * are resolved through the data-source registry.
	 */
	private static final XMLTag cAggregatedDataSourceListTag = new XMLListTag("datasources",
			XMLObjectTag.createGlobalObjectTag("source", IAggregatedDataSource.cRegistry));

	@Override
	public List<IAggregatedDataSource> getSources(ConfigurationScope pScope)
	{
		IConfiguration config = IConfiguration.create();

		// A missing configuration file gives a null stream, which falls through to the empty list
		// at the end. The stream is closed by try-with-resources in every case.
		try (InputStream iStream = config
				.getConfigurationNode(pScope, Plugin.getNamespace(), DataSourceLibrary.cDataSourceFile).getInputStream())
		{
			if(iStream != null)
			{
				try (Reader reader = new InputStreamReader(iStream))
				{
					List< ? > list = (List< ? >)XMLReader.readInput(cAggregatedDataSourceListTag, reader);
					// Any parsed entries that are not IAggregatedDataSource are removed before the
					// unchecked cast, and this removal needs the parsed list to be mutable.
					list.removeIf(Predicate.not(IAggregatedDataSource.class::isInstance));
					return ObjectUtilities.cast(list);
				}
			}
		} catch(IOException e)
		{
			// The IOException is wrapped unchecked, so callers of getSources, including addSource,
			// removeSource and getDataSource, see a RuntimeException.
			throw new RuntimeException(e);
		}

		// A new mutable list is returned so that addSource can append to it.
		return new ArrayList<>();
	}

	private void commit(ConfigurationScope pScope, List<IAggregatedDataSource> pSources)
	{
		IConfigurationNode config = IConfiguration.create()
				.getConfigurationNode(pScope, Plugin.getNamespace(), DataSourceLibrary.cDataSourceFile);

		try (OutputStream oStream = config.getOutputStream())
		{
			// Writing needs both a non-null stream and canWrite. Otherwise the method throws, and
			// the opened stream is still closed by try-with-resources.
			if(oStream != null && config.canWrite())
			{
				try (Writer writer = new OutputStreamWriter(oStream))
				{
					XMLWriter.writeOutput(pSources, writer, cAggregatedDataSourceListTag);
				}
			}
			else
			{
				throw new RuntimeException("Cannot write to configuration: " + config);
			}
		} catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public void addSource(ConfigurationScope pScope, IAggregatedDataSource pSource)
	{
		if(canChange(pScope))
		{
			List<IAggregatedDataSource> sources = getSources(pScope);
			// Only the first source with the same label is removed before the new one is appended.
			// Re-adding a source therefore replaces it but moves it to the end: for example, [A,
			// B, C] with a new B becomes [A, C, B].
			for(Iterator<IAggregatedDataSource> iterator = sources.iterator(); iterator.hasNext();)
			{
				IAggregatedDataSource s = iterator.next();
				if(s.getLabel().equals(pSource.getLabel()))
				{
					iterator.remove();
					break;
				}
			}

			sources.add(pSource);

			commit(pScope, sources);
		}
		else
		{
			throw new PermissionException(Messages.getString("DataSourceLibrary.PermissionError"));
		}
	}

	@Override
	public void removeSource(ConfigurationScope pScope, IAggregatedDataSource pSource)
	{
		if(canChange(pScope))
		{
			List<IAggregatedDataSource> sources = getSources(pScope);
			for(Iterator<IAggregatedDataSource> iterator = sources.iterator(); iterator.hasNext();)
			{
				IAggregatedDataSource s = iterator.next();
				if(s.getLabel().equals(pSource.getLabel()))
				{
					iterator.remove();
					break;
				}
			}

			// Removing a label that is not present still rewrites the file with the unchanged
			// list.
			commit(pScope, sources);
		}
		else
		{
			throw new PermissionException(Messages.getString("DataSourceLibrary.PermissionError"));
		}
	}

	@Override
	public boolean canChange(ConfigurationScope pScope)
	{
		IConfiguration node = IConfiguration.create();
		// Only UserScope is checked against the user path, and every other scope is checked
		// against the system path.
		if(pScope.equals(ConfigurationScope.UserScope))
		{
			return node.canWriteToUserConfigurationPath(Plugin.getNamespace());

		}
		else
		{
			return node.canWriteToSystemConfigurationPath(Plugin.getNamespace());
		}
	}

	@Override
	public IAggregatedDataSource getDataSource(ConfigurationScope pScope, String pName)
	{
		// The file is read again on each call, and the first source whose label matches is
		// returned, or null if none matches.
		List<IAggregatedDataSource> sources = getSources(pScope);

		for(IAggregatedDataSource source : sources)
		{
			if(source.getLabel().equals(pName))
			{
				return source;
			}
		}
		return null;
	}

}
