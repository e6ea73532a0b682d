package com.subx.general.ui.iapi.tristate;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreeNode;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.tristate.AbstractTriStateTreeNode: only what the plug-ins call. */
public abstract class AbstractTriStateTreeNode implements TreeNode {

	protected TriState state;
	protected boolean settingChildren;
	private AbstractTriStateTreeNode parent;

	public abstract String getLabel();

	public abstract String getToolTipText();

	public abstract List<? extends AbstractTriStateTreeNode> getChildren();

	protected abstract void addChild(AbstractTriStateTreeNode child);

	public abstract void removeChild(AbstractTriStateTreeNode child);

	protected abstract TriState getLocalState();

	protected abstract void setLocalState(TriState state);

	public abstract TriState getState();

	public abstract void setState(TriState state);

	protected void setParent(AbstractTriStateTreeNode parent) {
		this.parent = parent;
	}

	public boolean isEnabled() {
		return true;
	}

	/** Forgets the computed state of this node and of its ancestors. */
	protected void stateChanged() {
		for (AbstractTriStateTreeNode node = this; node != null; node = node.parent)
			node.state = null;
	}

	@Override
	public TreeNode getChildAt(int childIndex) {
		return getChildren().get(childIndex);
	}

	@Override
	public int getChildCount() {
		return getChildren().size();
	}

	@Override
	public TreeNode getParent() {
		return parent;
	}

	@Override
	public int getIndex(TreeNode node) {
		return getChildren().indexOf(node);
	}

	@Override
	public boolean getAllowsChildren() {
		return true;
	}

	@Override
	public boolean isLeaf() {
		return getChildren().isEmpty();
	}

	@Override
	public Enumeration<? extends TreeNode> children() {
		return Collections.enumeration(getChildren());
	}

	@Override
	public String toString() {
		return getLabel();
	}
}
