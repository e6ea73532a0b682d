/*
 * Shows the data sources of the frame's model as a tree. The root is a hidden placeholder, the
 * first level is the sources, and deeper levels come from one browser per source, which is created
 * on first use and then cached. Each update reads the source list again and drops the browsers of
 * sources that are gone. It then installs a fresh tree model and re-expands and re-selects the old
 * paths that still resolve. Selected fields leave only as a copy drag carrying a FieldList, and
 * the button below removes the selected sources.
 */
package com.sytalin.aggregation.ui.internal;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IHasSource;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.ui.api.FieldList;
import com.sytalin.aggregation.ui.api.IDataSourceBrowser;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.subx.general.ui.api.widgets.IUpdatable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * The data sources of a document's model, shown beside its views: each source through the browser that
 * DataSourceBrowserRegistry gives for it. Fields are dragged from here onto a matrix; the selected sources are removed
 * through DataSourceRemover.
 */
@SuppressWarnings("serial")
public class DataSourcesPanel extends JPanel implements IUpdatable
{
	private final QModelDocumentFrame frame;
	private final JTree tree = new JTree();
	/**
	 * The model compares nodes against this object with ==, so it must stay the same object across
	 * updates for saved paths to start at the current root.
	 */
	private final Object root = new Object();
	/**
	 * One browser per source, keyed by the source; update trims the keys to the current sources,
	 * so a source added again later gets a new browser.
	 */
	private final Map<IAggregatedDataSource, IDataSourceBrowser> browsers = new HashMap<>();

	public DataSourcesPanel(QModelDocumentFrame frame)
	{
		super(new BorderLayout());
		this.frame = frame;
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		// Only the hidden root is not an IHasSource and renders as an empty label. Every other
		// node is drawn by its source's browser and then relabelled with that browser's label,
		// which takes the component to be a JLabel.
		tree.setCellRenderer((t, value, selected, expanded, leaf, row, focus) -> {
			if (!(value instanceof IHasSource))
				return new JLabel();
			IDataSourceBrowser browser = browser((IHasSource)value);
			Component c = browser.getTreeCellRendererComponent(t, value, selected, expanded, leaf, row, focus);
			((JLabel)c).setText(browser.getLabel((IHasSource)value));
			return c;
		});
		tree.setDragEnabled(true);
		tree.setTransferHandler(new TransferHandler()
		{
			@Override
			public int getSourceActions(JComponent c)
			{
				return COPY;
			}

			@Override
			protected Transferable createTransferable(JComponent c)
			{
				// Only selected field nodes are exported; with none selected the transferable is
				// null and no data is offered.
				return fieldsTransferable(getSelected(IAggregationField.class));
			}
		});
		ToolTipManager.sharedInstance().registerComponent(tree);
		JButton remove = new JButton(Messages.getString("DataSourceRemover_RemoveLabel")); //$NON-NLS-1$
		remove.addActionListener(e -> DataSourceRemover.removeDataSources(frame, getSelected(IAggregatedDataSource.class)));
		add(new JScrollPane(tree), BorderLayout.CENTER);
		add(remove, BorderLayout.SOUTH);
		update();
	}

	private IDataSourceBrowser browser(IHasSource node)
	{
		// A source node is its own source, and deeper nodes name theirs through getSource, so all
		// nodes under one source share one browser.
		IAggregatedDataSource source = node instanceof IAggregatedDataSource ? (IAggregatedDataSource)node : node.getSource();
		return browsers.computeIfAbsent(source, s -> {
			IDataSourceBrowser browser = IDataSourceBrowser.cRegistry.getBrowser(s);
			// The browser calls update back when it changes, which rebuilds this tree.
			browser.setContext(s, this::update);
			return browser;
		});
	}

	/** The selected nodes of the type. */
	private <T> List<T> getSelected(Class<T> type)
	{
		List<T> selected = new ArrayList<>();
		// getSelectionPaths gives null, not an empty array, when nothing is selected.
		for (TreePath path : tree.getSelectionPaths() != null ? tree.getSelectionPaths() : new TreePath[0])
			if (type.isInstance(path.getLastPathComponent()))
				selected.add(type.cast(path.getLastPathComponent()));
		return selected;
	}

	/** A drag of the fields, as the drop targets of a matrix take it; null when there are none. */
	private static Transferable fieldsTransferable(List<IAggregationField> fields)
	{
		if (fields.isEmpty())
			return null;
		FieldList list = new FieldList(fields);
		return new Transferable()
		{
			@Override
			public DataFlavor[] getTransferDataFlavors()
			{
				return new DataFlavor[] { QueryResultSpreadsheetDropTarget.AGGREGATION_FIELD_FLAVOR };
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor)
			{
				return QueryResultSpreadsheetDropTarget.AGGREGATION_FIELD_FLAVOR.match(flavor);
			}

			@Override
			public Object getTransferData(DataFlavor flavor)
			{
				return list;
			}
		};
	}

	/** Whether each node of the path is still a child of the one before it. */
	private boolean stands(TreePath path)
	{
		TreePath parent = path.getParentPath();
		// Recurses up to the root, so a path stands only if every node is still found, by indexOf,
		// among its parent's children in the current model. For example, after a source is
		// removed, [root, source, table] fails at [root, source].
		return parent == null || stands(parent) && tree.getModel().getIndexOfChild(parent.getLastPathComponent(), path.getLastPathComponent()) >= 0;
	}

	/** Shows the model's data sources as they are now, keeping open and selected what still stands. */
	@Override
	public void update()
	{
		List<IAggregatedDataSource> sources = XAggregatedDataSourceManager.cFactory.getManager(frame.getModel()).getDataSources();
		browsers.keySet().retainAll(sources);
		// Read before setModel, since installing a new model discards both expansion and
		// selection.
		Enumeration<TreePath> expanded = tree.getExpandedDescendants(new TreePath(root));
		TreePath[] selected = tree.getSelectionPaths();
		tree.setModel(new TreeModel()
		{
			private List<? extends Object> children(Object parent)
			{
				return parent == root ? sources : browser((IHasSource)parent).getChildren((IHasSource)parent);
			}

			@Override
			public Object getRoot()
			{
				return root;
			}

			@Override
			public Object getChild(Object parent, int index)
			{
				return children(parent).get(index);
			}

			@Override
			public int getChildCount(Object parent)
			{
				return isLeaf(parent) ? 0 : children(parent).size();
			}

			@Override
			public boolean isLeaf(Object node)
			{
				// The root is never a leaf, so it can report zero children when there are no
				// sources.
				return node != root && browser((IHasSource)node).isLeaf((IHasSource)node);
			}

			@Override
			public int getIndexOfChild(Object parent, Object child)
			{
				return children(parent).indexOf(child);
			}

			@Override
			public void valueForPathChanged(TreePath path, Object newValue)
			{
			}

			// Listeners are not kept: the tree learns of changes only when update installs a new
			// model.
			@Override
			public void addTreeModelListener(TreeModelListener l)
			{
			}

			@Override
			public void removeTreeModelListener(TreeModelListener l)
			{
			}
		});
		// Old paths are replayed against the new model, and those whose nodes no longer stand are
		// skipped.
		for (TreePath path : expanded != null ? Collections.list(expanded) : List.<TreePath>of())
			if (stands(path))
				tree.expandPath(path);
		if (selected != null)
			tree.setSelectionPaths(Stream.of(selected).filter(this::stands).toArray(TreePath[]::new));
	}
}
