/*
 * Builds one shared list of SQL dialects from the 'dialect' elements of the sqlDialects
 * extensions, pairing each dialect with a compiled regular expression over connection URLs. The
 * constructor creates each dialect class under a privileged action and sorts the entries by
 * pattern text length. getDialect returns the dialect of the first entry whose pattern matches the
 * whole URL, and falls back to a new SQL92 dialect when none matches.
 */
package com.sytalin.aggregation.core.internal.sql.dialect;

import com.sytalin.aggregation.core.api.sql.ISQLDialect;
import com.subx.framework.Element;
import com.subx.framework.Extension;
import com.subx.general.core.iapi.SoftException;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.collection.QuickSort;
import com.subx.general.core.iapi.privilege.Priv;

import java.security.AccessController;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class DialectRegistry
{

	public static final DialectRegistry cInstance = new DialectRegistry();  
	
	private static class DialectEntry
	{
		Pattern 	pattern;
		ISQLDialect dialect;
		
		public DialectEntry(Pattern pattern, ISQLDialect dialect)
		{
			this.pattern = pattern;
			this.dialect = dialect;
		}
	}
	
	/**
	 * Filled only by the constructor; after sorting, getDialect only reads it.
	 */
	List<DialectEntry> entries = CollectionUtilities.createArrayList(); 
	
	private DialectRegistry()
	{
		Extension[] exts = Extension.getExtensions("com.sytalin.aggregation.core", "sqlDialects");
		for(Extension ext: exts)
		{
			for(Element el: ext.getElements())
			{
				if("dialect".equals(el.getName()) )
				{
					try
					{
						String urlPattern = el.getAttribute("url-pattern");
						ISQLDialect dialect = (ISQLDialect) AccessController.doPrivileged(Priv.createExecutableExtension(el, "class") );
						entries.add(
							new DialectEntry(Pattern.compile( urlPattern ), dialect             				
						));
					}
					catch(Exception ex)
					{
						// A missing attribute, a bad regular expression or a failed class creation
						// is handed to SoftException.raise; if that call returns, this element is
						// skipped and loading continues with the next one.
						SoftException.raise("com.sytalin.aggregation.core.DialectRegistry", ex);
					}
				}
			}
		}
		
		// longest patterns first, so the most specific one wins
		QuickSort.sort(entries, new Comparator<DialectEntry> ()
		{
			public int compare(DialectEntry o1, DialectEntry o2)
			{
				// Lengths are never negative, so the subtraction cannot overflow; for example,
				// patterns of length 20 (o1) and 12 (o2) give 12 - 20 = -8, which puts the longer
				// pattern first.
				return o2.pattern.pattern().length() - o1.pattern.pattern().length();
			}
		});
	}
	
	public ISQLDialect getDialect(String url)
	{
		for(DialectEntry e: entries)
		{
			// matches() needs the whole URL to fit the pattern, so a pattern must also cover any
			// trailing URL parameters.
			if( e.pattern.matcher(url).matches())
			{
				return e.dialect;
			}
		}
		// An unmatched URL gets a new instance on each call rather than a shared one.
		return new GenericSQL92Dialect();
	}
}
