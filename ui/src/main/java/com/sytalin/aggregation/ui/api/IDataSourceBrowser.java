/*
 * Defines how aggregated data sources are shown in a Swing tree: a browser supplies label, icon,
 * tooltip, children and leaf status for each node and also renders the tree cell. The nested
 * Default browser walks a fixed hierarchy of data source, then its tables, then their fields, and
 * renders each cell by first letting the standard renderer set it up and then replacing tooltip
 * and icon. Interface lookups on a data source fall back to its table, so callers can adapt either
 * one. A single registry instance, held in an interface constant, maps a data source to its
 * browser.
 */
package com.sytalin.aggregation.ui.api;

import com.sytalin.aggregation.core.api.AggregatorRuntimeException;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.IHasSource;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.ui.internal.DataSourceBrowserRegistry;
import com.sytalin.aggregation.ui.internal.Images;
import com.subx.general.core.api.adaptable.AdaptableUtilities;
import com.subx.general.core.api.collection.NameValuePair;
import com.subx.general.core.api.numberformat.LocaleResolver;
import com.subx.general.core.api.plugin.IPluginReferencable;

import java.awt.Component;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

public interface IDataSourceBrowser extends TreeCellRenderer, IPluginReferencable
    {
    /**
     * Created once when the interface is initialized and shared by every user of the interface.
     */
    static final IDataSourceBrowser.Registry cRegistry = new DataSourceBrowserRegistry();

    //- Interfaces -------------------------------------------------------------------------------
    public static interface TreeContext
        {
        public void treeChanged();
        }

    public static interface Registry
        {
        public IDataSourceBrowser getBrowser(IAggregatedDataSource ds);
        }

    //- Interface Methods ------------------------------------------------------------------------
    public void setContext(IAggregatedDataSource ds, TreeContext ctx);

    public String getLabel(IHasSource value);
    public Icon getIcon(IHasSource value);
    public String getTooltip(IHasSource value);
    public List<? extends IHasSource> getChildren(IHasSource value);
    public <T> T getInterface(IHasSource value, Class<T> clazz);
    public Set<Class<?>> getAllInterfaces(IHasSource value);
    public boolean isLeaf(IHasSource value);

    //- Static Classes ---------------------------------------------------------------------------
    public static class Default extends DefaultTreeCellRenderer implements IDataSourceBrowser
        {
        /**
         * These two pieces wrap a bold caption followed by a colon, ahead of the value text in a
         * tooltip line.
         */
        protected static final String LABEL_START = "<div><b>"; //$NON-NLS-1$
        protected static final String LABEL_END = "</b>: "; //$NON-NLS-1$

        /**
         * Default needs no data source or tree callback, so the context is ignored.
         */
        @Override
        public void setContext(IAggregatedDataSource ds, IDataSourceBrowser.TreeContext ctx)
            {
            }

        @Override
        public List<? extends IHasSource> getChildren(IHasSource node)
            {
            // The table check comes first, so an object that is both a table and a data source
            // lists its fields, not its tables.
            if (node instanceof IAggregationTable)
                {
                return ((IAggregationTable)node).getAvailableFields();
                }
            if (node instanceof IAggregatedDataSource)
                {
                return ((IAggregatedDataSource)node).getAvailableTables();
                }
            return Collections.emptyList();
            }

        @Override
        public boolean isLeaf(IHasSource node)
            {
            // Only data sources and tables can have children here, which matches the two cases
            // that getChildren expands.
            if (node instanceof IAggregatedDataSource)
                {
                return false;
                }
            if (node instanceof IAggregationTable)
                {
                return false;
                }
            return true;
            }

        @Override
        public String getLabel(IHasSource value)
            {
            if (value instanceof IAggregatedDataSource)
                {
                return ((IAggregatedDataSource)value).getLabel();
                }
            if (value instanceof IAggregationTable)
                {
                return ((IAggregationTable)value).getLabel();
                }
            if (value instanceof IAggregationField)
                {
                return ((IAggregationField)value).getLabel();
                }
            if (value instanceof QAggregationMatrix)
                {
                return ((QAggregationMatrix)value).getMatrix().getName();
                }
            // Any other node falls back to toString, so a node value must not be null.
            return value.toString();
            }

        @Override
        public Icon getIcon(IHasSource node)
            {
            if (node instanceof IAggregatedDataSource)
                {
                return Images.instance().getIcon("DataSourceDark_20.png"); //$NON-NLS-1$
                }
            if (node instanceof IAggregationTable)
                {
                return Images.instance().getIcon("DataSourceTable_20.png"); //$NON-NLS-1$
                }
            if (node instanceof IAggregationField)
                {
                return Images.instance().getIcon("DataSourceColumn_20.png"); //$NON-NLS-1$
                }
            // Other node kinds get no icon; the renderer then sets a null icon rather than keeping
            // the default one.
            return null;
            }

        @Override
        public String getTooltip(IHasSource value)
            {
            // The label is put into HTML as is, so markup characters inside it are rendered rather
            // than shown literally.
            String tooltip = "<HTML><div><B>" + getLabel(value) + "</B></div>"; //$NON-NLS-1$ //$NON-NLS-2$
            // The matrix branch is checked first, so a value that is both a matrix and a data
            // source gets the last-updated line and no description.
            if (value instanceof QAggregationMatrix)
                {
                StringBuilder buffer = new StringBuilder(tooltip);
                Date lastUpdated = ((QAggregationMatrix)value).getLastUpdated();
                // A missing update date still shows the caption, followed by an empty value.
                String date = (lastUpdated != null) ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, LocaleResolver.unassessedFormatDefault()).format(lastUpdated) : ""; //$NON-NLS-1$
                buffer.append(LABEL_START);
                buffer.append(Messages.getString("IDataSourceBrowser.LastUpdated")); //$NON-NLS-1$
                buffer.append(LABEL_END);
                buffer.append(date);
                tooltip = buffer.toString();
                }
            else if (value instanceof IAggregatedDataSource)
                {
                // The data source's description pairs are turned into HTML and appended after the
                // bold label.
                tooltip += NameValuePair.Utilities.toHTML(((IAggregatedDataSource)value).getDescription());
                }
            return tooltip;
            }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
            {
            // The base renderer runs first to set text, colours and default icon for the selection
            // state; the two calls below then override tooltip and icon.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            // Every tree value is cast to IHasSource, so the tree model must supply only such
            // values or rendering throws a ClassCastException.
            setToolTipText(getTooltip((IHasSource)value));
            setIcon(getIcon((IHasSource)value));
            return this;
            }

        @Override
        public Set<Class<?>> getAllInterfaces(IHasSource value)
            {
            // The data source's own interfaces come first; its table's interfaces are then added
            // to the same set.
            Set<Class<?>> ifaces = AdaptableUtilities.getAllInterfaces(value);
            try
                {
                if (value instanceof IAggregatedDataSource)
                    {
                    // If getting the table throws AggregatorRuntimeException, the catch below
                    // swallows it and the set holds only the value's own interfaces.
                    ifaces.addAll(AdaptableUtilities.getAllInterfaces(((IAggregatedDataSource)value).getTable()));
                    }
                }
            catch (AggregatorRuntimeException e)
                {
                }

            return ifaces;
            }

        @Override
        public <T> T getInterface(IHasSource value, Class<T> clazz)
            {
            // The value is asked first; its table is tried only when the value itself cannot
            // supply the requested interface.
            T object = AdaptableUtilities.getInterface(value, clazz);
            try
                {
                // A failure to get the table leaves the result null instead of throwing.
                if ((object == null) && (value instanceof IAggregatedDataSource))
                    {
                    object = AdaptableUtilities.getInterface(((IAggregatedDataSource)value).getTable(), clazz);
                    }
                }
            catch (AggregatorRuntimeException e)
                {
                }
            return object;
            }
        }
    }
