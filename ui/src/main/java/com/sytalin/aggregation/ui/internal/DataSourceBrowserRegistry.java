/*
 * Finds the browser component for an aggregated data source, using pairs of classes declared in
 * extension elements. The first getBrowser call builds the pair list from every
 * "datasource-browser" element and stores it in browserMap. Each later lookup reuses that list. A
 * lookup returns a new instance of the first browser whose data-source class matches the source.
 * If nothing matches, it returns the default browser.
 */
package com.sytalin.aggregation.ui.internal;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.ui.api.IDataSourceBrowser;
import com.subx.framework.Element;
import com.subx.framework.Extension;
import com.subx.general.core.iapi.SoftException;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.privilege.Priv;
import com.subx.general.core.iapi.util.ObjectUtilities;

import java.security.AccessController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataSourceBrowserRegistry implements IDataSourceBrowser.Registry {
  
  /**
   * Stays null until the first getBrowser call fills it. Its order decides which pair wins when
   * several match.
   */
  List<Pair> browserMap;
  
  private class Pair {
    
    Class<?> dataSourceClass;
    Class<?> browserClass;
    
    public Pair(Class<?> dataSourceClass, Class<?> browserClass) {
      this.dataSourceClass = dataSourceClass;
      this.browserClass = browserClass;
    }
  }

  public DataSourceBrowserRegistry() {
    
  }
  
  /**
   * Loads the class named by an element attribute, inside a privileged action. Loading failures
   * propagate to the caller as exceptions.
   */
  private Class<?> getClass(Element e, String attribute) throws Exception {
    return AccessController.doPrivileged(Priv.getClassAttribute(e, attribute));
  }

  @Override
  public IDataSourceBrowser getBrowser(IAggregatedDataSource dataSource) {
    // Building the list lazily means extensions are read once, on the first lookup, not when the
    // registry is constructed.
    if (browserMap == null) {
      String pluginId = "com.sytalin.aggregation.ui";
      String name = "dataSourceBrowsers";

      browserMap = new ArrayList<>();
      List<Extension> list = Arrays.asList(Extension.getExtensions(pluginId, name));
      
      // the first matching entry wins, so reverse the list so that
      // extensions defined later take precedence
      list = CollectionUtilities.reversed(list);
      list.stream().forEach(e -> {
        for (Element element : e.getElements()) {
          if ("datasource-browser".equals(element.getName())) {
            try {
              Class<?> dataSourceClass = getClass(element, "datasource-class");
              Class<?> browserClass = getClass(element, "browser-class");                                   
              browserMap.add(new Pair(dataSourceClass, browserClass));
            }
            catch (Exception e1) {
              // A malformed or unloadable entry is reported through SoftException and skipped. The
              // remaining entries are still registered.
              SoftException.raise(this.getClass(), e1);
            }
          }
        }
      });
    }
    
    Class<?> dataSourceClass = dataSource.getClass();
    for (Pair pair : browserMap) {
      // isAssignableFrom accepts the declared class itself and any subclass or implementation of
      // it. A pair declared for an interface or base class therefore matches every source that
      // derives from it.
      if (pair.dataSourceClass.isAssignableFrom(dataSourceClass)) {
        try {
          // A new browser object is created on every call; browsers are never cached. Any failure
          // while creating it is rethrown unchecked.
          return (IDataSourceBrowser)ObjectUtilities.newInstance(pair.browserClass);
        }
        catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    }
    
    return new IDataSourceBrowser.Default();
  }
  
}
