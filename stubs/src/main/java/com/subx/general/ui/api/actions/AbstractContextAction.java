package com.subx.general.ui.api.actions;

import com.subx.general.core.iapi.config.ConfigurationException;
import com.subx.general.ui.api.actions.context.IActionContext;

import java.util.Map;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.actions.AbstractContextAction: only what the plug-ins call. */
public abstract class AbstractContextAction {

	/** Reads the action's settings from its declaration; the base action has none. */
	public void setup(XAction action, Map<String, Object> settings) throws ConfigurationException {
	}

	public abstract void performAction(IActionContext context, XActionEvent event);

	protected boolean isEnabled(IActionContext context) {
		return true;
	}

	public void update(XAction action, IActionContext context) {
		action.setEnabled(isEnabled(context));
	}

	public boolean isCancelable() {
		return false;
	}

	public boolean runInTransaction() {
		return true;
	}

	public boolean runSynchronously() {
		return false;
	}
}
