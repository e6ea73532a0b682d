package com.subx.general.ui.api.widgets;

import com.subx.general.ui.api.actions.swing.AbstractSubxAction;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.widgets.UpdatablePanel: only what the plug-ins call. */
public class UpdatablePanel extends JPanel implements IUpdatable {

	protected List<IUpdatable> updatables;
	private boolean updating;

	public UpdatablePanel() {
	}

	public UpdatablePanel(LayoutManager layout) {
		super(layout);
	}

	public void addUpdatable(IUpdatable updatable) {
		if (updatables == null)
			updatables = new ArrayList<>();
		updatables.add(updatable);
	}

	@Override
	public void update() {
		if (updating)
			return;
		updating = true;
		try {
			if (updatables != null)
				for (IUpdatable updatable : new ArrayList<>(updatables))
					updatable.update();
			updateChildren(this);
		} finally {
			updating = false;
		}
	}

	private static void updateChildren(Container container) {
		for (Component child : container.getComponents()) {
			if (child instanceof IUpdatable)
				((IUpdatable) child).update();
			else {
				if (child instanceof AbstractButton && ((AbstractButton) child).getAction() instanceof AbstractSubxAction)
					((AbstractSubxAction) ((AbstractButton) child).getAction()).update();
				if (child instanceof Container)
					updateChildren((Container) child);
			}
		}
	}

	/** Updates the outermost updatable panel that holds the component, after the component changed a value. */
	public static void updateEnclosing(Component component) {
		UpdatablePanel top = null;
		for (Component c = component; c != null; c = c.getParent())
			if (c instanceof UpdatablePanel)
				top = (UpdatablePanel) c;
		if (top != null)
			top.update();
	}
}
