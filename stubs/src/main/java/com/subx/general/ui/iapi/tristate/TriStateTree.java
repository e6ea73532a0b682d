package com.subx.general.ui.iapi.tristate;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.tristate.TriStateTree: only what the plug-ins call. */
public class TriStateTree extends JTree {

	/** A click on a node selects it with all its children, or unselects it when it was selected. */
	public TriStateTree(AbstractTriStateTreeNode root) {
		super(new DefaultTreeModel(root));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				TreePath path = getPathForLocation(e.getX(), e.getY());
				if (path != null && path.getLastPathComponent() instanceof AbstractTriStateTreeNode) {
					AbstractTriStateTreeNode node = (AbstractTriStateTreeNode) path.getLastPathComponent();
					if (node.isEnabled()) {
						node.setState(node.getState() == TriState.SELECTED ? TriState.UNSELECTED : TriState.SELECTED);
						repaint();
					}
				}
			}
		});
	}
}
