package com.sytalin.aggregation.core.internal.sql.dialect;

import com.sytalin.aggregation.core.api.sql.ISQLDialect;
import com.subx.framework.Element;
import com.subx.framework.Extension;
import com.subx.general.core.iapi.SoftException;
import com.subx.general.core.iapi.privilege.Priv;

import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Registry of the SQL dialects contributed through the "sqlDialects" extension point,
 * looked up by JDBC URL pattern
 */
public class DialectRegistry {

    /**
     * Built eagerly when the class loads, so the extensions are read once and dialects contributed
     * later are not seen.
     */
    public static final DialectRegistry cInstance = new DialectRegistry();       // singleton
    
    private static class DialectEntry {
        Pattern pattern;
        ISQLDialect dialect ;
        
        public DialectEntry(Pattern pattern, ISQLDialect dialect) {
            this.pattern = pattern;
            this.dialect = dialect ;
        }
    }
    
    List<DialectEntry> entries = new ArrayList<>();
    
    private DialectRegistry() {
        // Only "dialect" elements under the "sqlDialects" point of "com.sytalin.aggregation.core"
        // are registered.
        for(Extension extension : Extension.getExtensions("com.sytalin.aggregation.core", "sqlDialects")) {
            for(Element element : extension.getElements()) {
                if ("dialect".equals(element.getName())) {
                    try {
                        String pattern = element.getAttribute("url-pattern") ;
                        ISQLDialect dialect = (ISQLDialect)AccessController.doPrivileged(Priv.createExecutableExtension(element,"class")) ;
                        // A missing or invalid url-pattern, or a class that cannot be created or
                        // cast, adds no entry and goes to SoftException.raise.
                        entries.add(new DialectEntry(Pattern.compile(pattern), dialect)) ;
                    }
                    catch(Exception e) {
                        SoftException.raise(getClass(), e);
                    }
                }
            }
        }
        
        // order longest pattern to shortest
        Collections.sort(entries, (o1,o2) -> o2.pattern.pattern().length() - o1.pattern.pattern().length());
    }
    
    /**
     * Find a dialect suitable for the DBMS behind the given JDBC URL
     * 
     * @param url the JDBC URL
     * @return the first matching dialect, or a generic SQL-92 dialect if none matches
     */
    public ISQLDialect getDialect(String url) {
        // matches() needs the whole URL to match, so a pattern must cover it end to end. Entries
        // are sorted longest pattern first and the sort is stable, so patterns of equal length
        // keep extension order.
        for(DialectEntry entry : entries) {
            if (entry.pattern.matcher(url).matches())
                return entry.dialect ;
        }
        
        // Unlike the registered dialects, which are shared, this fallback is a new instance on
        // every call.
        return new GenericSQL92Dialect() ;
    }
    
    

}
