/*
 * Supplies labels, icons, tooltips and children to a tree view over an SQL aggregated data source.
 * The data source expands to its tables, and each table to its fields, preceded by a synthetic
 * JoinTablesNode when the table has joins left after filtering; that node expands to the join
 * tables themselves. A set of tables can be excluded from the next expansion only, through a
 * one-shot filter that getChildren clears. setContext stores the source and tree context and
 * registers a listener that asks the tree to refresh, on the Swing thread, whenever a table of the
 * source changes.
 */
package com.sytalin.aggregation.ui.internal.sql;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IHasSource;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.sql.XSQLAggregatedDataSource;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationJoinTable;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationTable;
import com.sytalin.aggregation.core.api.sql.XSQLField;
import com.sytalin.aggregation.ui.api.IDataSourceBrowser;
import com.sytalin.aggregation.ui.internal.Images;
import com.subx.general.core.api.notification.WeakReferenceListener;
import com.subx.general.ui.api.swing.XSwingUtilities;
import com.subx.jdbc.core.iapi.SQLUtilities;
import com.subx.jdbc.ui.iapi.XURLSpecification;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.Icon;

public class SQLDataSourceBrowser extends IDataSourceBrowser.Default {
	
	XSQLAggregatedDataSource source;
	IDataSourceBrowser.TreeContext context;
	
	/**
	 * One-shot exclusion set: it applies to the next getChildren call only and is reset to null
	 * after it.
	 */
	private Set<XSQLAggregationTable> expansionFilter = null;
	
	/**
	 * Held in a field so the listener registered in setContext, which is wrapped in
	 * WeakReferenceListener, stays reachable while this browser exists.
	 */
	XSQLAggregatedDataSource.Listener listener = new XSQLAggregatedDataSource.ListenerAdapter() {
		public void dataSourceTableChanged(XSQLAggregatedDataSource sender, XSQLAggregationTable table) {
			// Change events arriving before setContext are ignored; the refresh is deferred to the
			// Swing event thread through invokeLater.
			if (context != null)
				XSwingUtilities.invokeLater(context::treeChanged);
		};
	};

	/**
	 * Joins whose child table is in the given set are hidden in the link node created by the next
	 * table expansion.
	 */
	public void filterFromNextExpand(Set<XSQLAggregationTable> tables) {
		this.expansionFilter = tables; 
	}
	
	@Override
	public void setContext(IAggregatedDataSource source, IDataSourceBrowser.TreeContext context) {
		super.setContext(source, context);
		// The cast requires the source to be an XSQLAggregatedDataSource; any other source throws
		// ClassCastException.
		this.source = (XSQLAggregatedDataSource)source;
		this.context = context;
		this.source.addListener(WeakReferenceListener.create(listener));
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<? extends IHasSource> getChildren(IHasSource node) {
		// The finally block clears the filter after every call, whatever the node type and even
		// when an exception is thrown, so a filter set once never affects later expansions.
		try {
			if (node instanceof XSQLAggregationTable) {
				XSQLAggregationTable table = (XSQLAggregationTable)node;
				List<IHasSource> fields = new ArrayList<>();
				fields.addAll(table.getAvailableFields());
				// Building the link node is skipped for tables without joins.
				if (table.getJoinedTables().size() > 0) {
					JoinTablesNode prospectiveJoinsNode = new JoinTablesNode(table, expansionFilter);
					// Checked after filtering: if every join is excluded, no empty link node is
					// shown.
					if (prospectiveJoinsNode.getJoinedTables().size() > 0) {
						// Index 0 places the link node above the table's fields.
						fields.add(0,prospectiveJoinsNode);
					}
				}
				return fields;
			} else if (node instanceof JoinTablesNode) {
				return ((JoinTablesNode)node).getJoinedTables();
			} else if (node instanceof IAggregatedDataSource) {
				return ((IAggregatedDataSource)node).getAvailableTables();
			} 
			return super.getChildren(node);
		} finally {
			expansionFilter = null;
		}
		
	}

	@Override
	public boolean isLeaf(IHasSource parent) {
		// A link node always shows as expandable, even when it has no children.
		if (parent instanceof JoinTablesNode) {
			return false;
		}
		return super.isLeaf(parent);
	}

	
	@Override
	public String getLabel(IHasSource value) {
		if (value instanceof XSQLAggregationJoinTable) {
			XSQLAggregationJoinTable table = (XSQLAggregationJoinTable)value;
			// ParentIsPrimary shows only the child column and ChildIsPrimary only the parent
			// column; any other relationship shows both, so table Orders with columns P and C is
			// labelled Orders (P = C), with the parenthesised part in gray.
			switch (table.getRelationship()) {
			case ParentIsPrimary:
				return "<html>" + table.getLabel() + "<span style=\"color:gray;\"> (" + SQLUtilities.unsqlify(table.getChildColumn()) + ")</span>"; //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
				
			case ChildIsPrimary:
				return "<html>" + table.getLabel() + "<span style=\"color:gray;\"> (" + SQLUtilities.unsqlify(table.getParentColumn()) + ")</span>"; //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
				
			default:
				return "<html>" + table.getLabel() + "<span style=\"color:gray;\"> (" + SQLUtilities.unsqlify(table.getParentColumn()) + " = " + SQLUtilities.unsqlify(table.getChildColumn()) + ")</span>"; //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
			}
		} else if (value instanceof JoinTablesNode) {
			return "<html>" + Messages.getString("SQLDataSourceBrowser_LinkTablesNodeLabel") + "</html>"; //$NON-NLS-1$ //$NON-NLS-2$
		}

		return super.getLabel(value);
	}

	@Override
	public Icon getIcon(IHasSource node) {
		if (node instanceof XSQLAggregationJoinTable) {
			return Images.instance().getIcon("DataSourceLinkedTable_20.png"); //$NON-NLS-1$
		} else if (node instanceof JoinTablesNode) {
			return JoinTablesNode.sIcon;
		}
		return super.getIcon(node);
	}

	@Override
	public String getTooltip(IHasSource node) {
		// Matrix nodes are tested first, so they keep the default tooltip even if they also match
		// a later check.
		if (node instanceof QAggregationMatrix) {
			return super.getTooltip(node);
		} else if (node instanceof XSQLAggregatedDataSource) {
			XSQLAggregatedDataSource source = (XSQLAggregatedDataSource)node;
			XURLSpecification specification = XURLSpecification.cFactory.getURLSpecification(source.getUrl());
			if (specification != null) {
				StringBuffer buffer = new StringBuffer();
				Properties properties = new Properties();
				// Database name and parameters appear only when the URL parses; a parameter whose
				// value is missing or empty is skipped.
				if (specification.parse(source.getUrl(),properties)) {
					buffer.append("<html><div><b>"); //$NON-NLS-1$
					buffer.append(Messages.getString("SQLDataSourceBrowser_Database")); //$NON-NLS-1$
					buffer.append("</b>: "); //$NON-NLS-1$
					buffer.append(specification.getName());
					buffer.append("</div>"); //$NON-NLS-1$
					for (XURLSpecification.Parameter parameter : specification.getParameters()) {
						String val = (String)properties.get(parameter.getId());
						if (val != null && val.length() > 0) {
							buffer.append("<div><b>"); //$NON-NLS-1$
							buffer.append(parameter.getLabel());
							buffer.append("</b>: "); //$NON-NLS-1$
							buffer.append(val);
							buffer.append("</div>"); //$NON-NLS-1$
						}
					}
				} 
				// The table row is appended whether or not the URL parsed.
				buffer.append("<div><b>"); //$NON-NLS-1$
				buffer.append(Messages.getString("SQLDataSourceBrowser_Table")); //$NON-NLS-1$
				buffer.append("</b>: "); //$NON-NLS-1$
				buffer.append(source.getTableName());
				buffer.append("</div>"); //$NON-NLS-1$
				return buffer.toString();
			} else {
				// Without a matching URL specification, the connection label and raw URL are
				// appended to the default tooltip.
				return super.getTooltip(node) + Messages.getString("SQLDataSourceBrowser_Connection") + ":" + source.getUrl(); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else if (node instanceof XSQLAggregationTable) {
			StringBuffer buffer = new StringBuffer(super.getTooltip(node));
			buffer.append("<div><b>"); //$NON-NLS-1$
			buffer.append(Messages.getString("SQLDataSourceBrowser_Table")); //$NON-NLS-1$
			buffer.append("</b>: "); //$NON-NLS-1$
			buffer.append(((XSQLAggregationTable)node).getName());
			buffer.append("</div>"); //$NON-NLS-1$
			// A join table is also an XSQLAggregationTable, so it gets the table row above plus a
			// row with its parent = child columns.
			if (node instanceof XSQLAggregationJoinTable) {
				XSQLAggregationJoinTable jtable = (XSQLAggregationJoinTable)node;
				buffer.append("<div><b>Link</b> :"); //$NON-NLS-1$
				buffer.append(SQLUtilities.unsqlify(jtable.getParentColumn()));
				buffer.append(" = "); //$NON-NLS-1$
				buffer.append(SQLUtilities.unsqlify(jtable.getChildColumn()));
				buffer.append("</div>"); //$NON-NLS-1$
			}
			return buffer.toString();
		} else if (node instanceof XSQLField) {
			XSQLField field = (XSQLField)node;
			StringBuffer buffer = new StringBuffer(super.getTooltip(node));
			buffer.append("<div><b>"); //$NON-NLS-1$
			buffer.append(Messages.getString("SQLDataSourceBrowser_Column")); //$NON-NLS-1$
			buffer.append("</b>: "); //$NON-NLS-1$
			buffer.append(field.getName());
			buffer.append("</div>"); //$NON-NLS-1$
			buffer.append("<div><b>"); //$NON-NLS-1$
			buffer.append(Messages.getString("SQLDataSourceBrowser_Type")); //$NON-NLS-1$
			buffer.append("</b>: "); //$NON-NLS-1$
			buffer.append(field.getType());
			buffer.append("</div>"); //$NON-NLS-1$
			return buffer.toString();
		}
		return super.getTooltip(node);
	}



	/**
	 * Synthetic tree node grouping a table's joins; its children are computed from the parent
	 * table on every call, minus excluded child tables.
	 */
	public static class JoinTablesNode implements IHasSource  {

		static Icon sIcon = Images.instance().getIcon("LinkTables.png"); //$NON-NLS-1$

		final XSQLAggregationTable parent;
		private Set<XSQLAggregationTable> excludes;

		public JoinTablesNode(XSQLAggregationTable table, Set<XSQLAggregationTable> excludes) {
			parent = table;
			// A null exclusion set becomes an empty one, so nothing is filtered.
			this.excludes = excludes == null ? (new HashSet<>()) : excludes; 
		}

		public XSQLAggregationTable getParentTable() {
			return parent;
		}

		@SuppressWarnings("unchecked")
		public List<XSQLAggregationJoinTable> getJoinedTables() {
			// A join is dropped when its child table is in the exclusion set; the parent's order
			// is kept for the rest.
			List<? extends XSQLAggregationJoinTable> unfilteredResult = parent.getJoinedTables();
			List<XSQLAggregationJoinTable> result = new ArrayList<>();
			for (XSQLAggregationJoinTable join : unfilteredResult) {
				if (!excludes.contains(join.getChildTable())) {
					result.add(join);
				}
			}
			return result;
		}

		@Override
		public IAggregatedDataSource getSource() {
			return parent.getSource();
		}

		@Override
		public int hashCode() {
			// Identity rests on the parent table alone, matching equals; two nodes for the same
			// table are equal even with different exclusion sets.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((parent == null) ? 0 : parent.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			JoinTablesNode other = (JoinTablesNode) obj;
			if (parent == null) {
				if (other.parent != null)
					return false;
			} else if (!parent.equals(other.parent))
				return false;
			return true;
		}
		
	}
}
