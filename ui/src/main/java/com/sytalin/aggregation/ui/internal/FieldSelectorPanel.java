/*
 * Shows a checkbox tree rooted at an aggregation table, where the user picks fields;
 * getAggregationField wraps it in a modal dialog and returns the picks. Nodes are built lazily
 * from IDataSourceBrowser instances, one cached per data source, which supply children, labels and
 * optionally the cell component. The selection is held in selectedFields. Each change recomputes
 * selectedFieldTables: every table that holds a selected field, plus all of its parent tables. A
 * node's checkbox state is derived from these sets, and tables outside that cache are shown
 * unselected without loading their children. Row fields are never shown.
 */
package com.sytalin.aggregation.ui.internal;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.IHasParentTable;
import com.sytalin.aggregation.core.api.IHasSource;
import com.sytalin.aggregation.ui.api.IDataSourceBrowser;
import com.subx.general.core.api.ReturnState;
import com.subx.general.ui.api.widgets.DialogState;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.iapi.dialogs.DialogContentPane;
import com.subx.general.ui.iapi.dialogs.SubxDialog;
import com.subx.general.ui.iapi.tristate.AbstractTriStateTreeNode;
import com.subx.general.ui.iapi.tristate.TriState;
import com.subx.general.ui.iapi.tristate.TriStateCheckBox;
import com.subx.general.ui.iapi.tristate.TriStateTree;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

import net.miginfocom.swing.MigLayout;

public class FieldSelectorPanel extends UpdatablePanel{
	
	IAggregationTable root;
	TriStateTree tree;
	/**
	 * Keys are data sources held weakly, so an entry can be dropped once its source is no longer
	 * referenced elsewhere.
	 */
	Map<IAggregatedDataSource, IDataSourceBrowser> browsers = new WeakHashMap<IAggregatedDataSource, IDataSourceBrowser>();
	Set<IAggregationField> selectedFields = new HashSet<IAggregationField>();
	/**
	 * Kept in step with selectedFields by rebuildParentCache; getState uses it to decide whether a
	 * table needs its children examined.
	 */
	Set<IAggregationTable> selectedFieldTables = new HashSet<IAggregationTable>();
	
	public FieldSelectorPanel(IAggregationTable root, List<IAggregationField> selectedFields) {
		super(new MigLayout("insets 0, gapy 6"));
		
		JLabel label = new JLabel(Messages.getString("FieldSelectorPanel_InstructionsLabel"));
		add(label, "wrap");
		
		this.root = root;
		
		// The caller's list is copied into a set, so duplicates collapse and later clicks don't
		// change that list; a null or empty list keeps the initial empty sets.
		if (selectedFields != null && selectedFields.size() > 0) {
			Set<IAggregationField> set = new HashSet<IAggregationField>();
			for (IAggregationField field : selectedFields) {
				set.add(field);
			}
			this.selectedFields = set;
			rebuildParentCache();
		}
		
		// Values backed by a data source take their text from that source's browser; other values
		// use toString, and null gives an empty string.
		tree = new TriStateTree(new TriStateTreeNode(root)) {
			@Override
			public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, 
					int row, boolean hasFocus) {
				if (value instanceof IHasSource) {
					return getBrowser(((IHasSource) value).getSource())
							.getLabel((IHasSource) value);
				}
				if (value != null) {
					return value.toString();
				}
				return "";
			}
		};
		tree.setRootVisible(true);
		tree.setCellRenderer(new DataSourceCellRenderer());
		
		JScrollPane scrollPane = new JScrollPane(tree);
		add(scrollPane, "grow, push, wrap");
	}
	
	private void rebuildParentCache() {
		Set<IAggregationTable> selectedTables = new HashSet<IAggregationTable>();
		// Example: a field in table C, whose parent is B, whose parent is A, adds C, B and A. The
		// walk stops at a table that doesn't implement IHasParentTable, or when a parent is null.
		for (IAggregationField field : selectedFields) {
			IAggregationTable table = field.getTable();
			while (table != null) {
				selectedTables.add(table);
				if (table instanceof IHasParentTable) {
					table = ((IHasParentTable) table).getParentTable();
				} else {
					table = null;
				}
			}
		}
		
		this.selectedFieldTables = selectedTables;
	}

	public List<IAggregationField> getSelectedFields() {
		// Returns a copy in the set's iteration order, not in the order the fields were picked.
		return new ArrayList<IAggregationField>(selectedFields);
	}
	
	/**
	 * Tree node wrapping one value. Its children come only from the browsers, so adding or
	 * removing them directly is rejected.
	 */
	private class TriStateTreeNode extends AbstractTriStateTreeNode {
		
		Object value;
		
		public TriStateTreeNode(Object value) {
			this(value, null);
		}
		
		TriStateTreeNode(Object value, TriStateTreeNode parent) {
			this.value = value;
			setParent(parent);
		}
		
		@Override
		public String getLabel() {
			if (value instanceof IHasSource) {
				IHasSource node = (IHasSource) value;
				return getBrowser(node.getSource()).getLabel(node);
			}
			return null;
		}

		@Override
		protected void addChild(AbstractTriStateTreeNode child) {
			throw new UnsupportedOperationException();
		}

		private List<TriStateTreeNode> children = null;

		@Override
		public List<TriStateTreeNode> getChildren() {
			// Children are fetched once on first request and then reused, so later changes
			// reported by a browser don't reach an existing node.
			if (children == null) {
				List<?> objects = getChildrenOf(value);
				List<TriStateTreeNode> kids = new ArrayList<TriStateTreeNode>(objects.size());
				for (Object object : objects) {
					if (!(object instanceof IAggregationRowField)) {
						kids.add(new TriStateTreeNode(object, this));
					}
				}
				children = kids;
			}
			return children;
		}

		@Override
		protected TriState getLocalState() {
			// Only fields have a state of their own. Any other value reports MIXED, which is shown
			// when that value is a leaf, such as a table with no children.
			if (value instanceof IAggregationField) {
				if (selectedFields.contains(value)) {
					return TriState.SELECTED;
				} else {
					return TriState.UNSELECTED;
				}
			}
			return TriState.MIXED;
		}

		@Override
		public String getToolTipText() {
			return null;
		}

		@Override
		public void removeChild(AbstractTriStateTreeNode child) {
			throw new UnsupportedOperationException();
		}

		@Override
		public TriState getState() {
			// The result is kept in the inherited state field, so the computation runs only while
			// that field is null.
			if (state == null) {
				if (isLeaf()) {
					state = getLocalState();
				} else if (!(value instanceof IAggregationTable) || selectedFieldTables.contains(value)) {
					state = getChildren().get(0).getState();
					for (TriStateTreeNode child : getChildren()) {
						// Under a table, child tables are skipped, so a table's check reflects
						// only its own fields and not its subtables.
						if (value instanceof IAggregationTable && child.value instanceof IAggregationTable) {
							continue;
						}
						TriState childState = child.getState();
						// A MIXED child, or one that differs from the first child's state, makes
						// this node MIXED. For example, SELECTED, SELECTED, UNSELECTED gives
						// MIXED.
						if (childState != TriState.MIXED && childState == state) {
							continue;
						}				
						state = TriState.MIXED;
						break;
					}
				} else {
					state = TriState.UNSELECTED;
				}
			}
			return state;
		}

		@Override
		public void setState(TriState state) {
			setLocalState(state);
			// Only a definite state cascades to the children. As in getState, child tables of a
			// table are left untouched, so checking a table selects its own fields but not its
			// subtables' fields.
			if (state == TriState.SELECTED || state == TriState.UNSELECTED) {
				// The inherited flag stays set while the children are updated, and the finally
				// block clears it even if a child throws.
				settingChildren = true;
				try {
					for (TriStateTreeNode child : getChildren()) {
						if (value instanceof IAggregationTable && child.value instanceof IAggregationTable) { continue; }
						child.setState(state);
					}
				} finally {
					settingChildren = false;
				}
			}
			stateChanged();
			// Runs for every node the cascade reaches, so a single click can update the panel many
			// times.
			FieldSelectorPanel.this.update();
		}

		@Override
		protected void setLocalState(TriState state) {
			if (value instanceof IAggregationField) {
				if (state == TriState.SELECTED) {
					selectedFields.add((IAggregationField) value);
				} else if (state == TriState.UNSELECTED) {
					selectedFields.remove(value);
				}
				// The cache is rebuilt from all selected fields on each field change, keeping
				// getState consistent with the new selection.
				rebuildParentCache();
			}
		}
	}
	
	public List<? extends Object> getChildrenOf(Object parent) {
		// Fields are always leaves. A value with no data source has no children either.
		if (parent instanceof IAggregationField) {
			return Collections.emptyList();
		} else if (parent instanceof IHasSource) {
			return getBrowser(((IHasSource) parent).getSource()).getChildren((IHasSource) parent);
		}
		
		return Collections.emptyList();
	}
	
	private IDataSourceBrowser getBrowser(IAggregatedDataSource source) {
		IDataSourceBrowser browser = browsers.get(source);
		if (null == browser) {
			// On first use, a browser is fetched from the registry, given this panel's tree
			// context and cached for that source.
			browser = IDataSourceBrowser.cRegistry.getBrowser(source);
			browser.setContext(source, treeContext);
			browsers.put(source, browser);
		}
		return browser;
	}
	
	/**
	 * treeChanged does nothing, so a browser's change notifications have no effect on this tree.
	 */
	IDataSourceBrowser.TreeContext treeContext = new IDataSourceBrowser.TreeContext() {

		@Override
		public void treeChanged() {
			// Not yet implemented.
		}
	};
	
	private class DataSourceCellRenderer extends JComponent implements TreeCellRenderer {
		
		TriStateCheckBox box = new TriStateCheckBox();
		
		DataSourceCellRenderer() {
			this.setLayout(new BorderLayout());
			this.add(box, BorderLayout.WEST);
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree,
				Object value, boolean selected, boolean expanded, boolean leaf,
				int row, boolean hasFocus) {

			// One renderer component is reused for every row, so the previous row's contents are
			// removed before it is filled again.
			this.removeAll();
			
			this.box.setBackground(tree.getBackground());
			
			TriStateTreeNode node = (TriStateTreeNode) value;
			
			this.box.setEnabled(node.isEnabled());
			this.box.setState(node.getState());
			
			this.add(this.box, BorderLayout.WEST);
			

			if(node.value instanceof IHasSource) {
				IHasSource hasSource = (IHasSource) node.value;
				IDataSourceBrowser browser = getBrowser(hasSource.getSource());
				// The browser may supply its own cell component. When it returns null, the
				// checkbox's own text and tooltip from the node are used instead.
				Component c = browser.getTreeCellRendererComponent(tree, node.value, selected, expanded, leaf, row, hasFocus);
				//If the browser provided a component, respect it
				//Otherwise use the label+icon provided by checkbox
				if(c != null) {
					this.add(c, BorderLayout.CENTER);
				} else {
					this.box.setText(node.getLabel());
					this.box.setToolTipText(node.getToolTipText());
				}	
			}
						
			return this;
		}
	}
	
	public static List<IAggregationField> getAggregationField(Component component, IAggregationTable table) {
		return getAggregationField(component, table, null);
	}
	
	/**
	 * setVisible on the modal dialog blocks until the dialog closes. The fields are returned only
	 * on OK; cancelling gives an empty list, as does OK with nothing selected.
	 */
	public static List<IAggregationField> getAggregationField(Component component, IAggregationTable table,
																List<IAggregationField> selected) {
		SubxDialog dialog = SubxDialog.createDialog(component, Messages.getString("FieldSelectorPanel_Title"), true); //$NON-NLS-1$
		dialog.setDialogState(new DialogState(null));

		FieldSelectorPanel panel = new FieldSelectorPanel(table, selected);
		
		DialogContentPane pane = new DialogContentPane(dialog, new MigLayout("insets dialog, gapy 6"));
		pane.add(panel, "grow, push, wrap");
		pane.add(pane.createButtonPanel(), "alignx right, aligny bottom, spanx, pushx, growx, pushy 1, gaptop 10");
		
		dialog.setContentPane(pane);
		dialog.pack();
		dialog.centerToOwner();
		// The packed size becomes the minimum, so the dialog can't shrink below its first layout.
		dialog.setMinimumSize(dialog.getSize());
		dialog.setVisible(true);
		
		if (dialog.getDialogState().result == ReturnState.State.OK) {
			return panel.getSelectedFields();
		}
		
		return Collections.emptyList();
	}
}
