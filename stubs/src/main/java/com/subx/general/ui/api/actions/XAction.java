package com.subx.general.ui.api.actions;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.actions.XAction: only what the plug-ins call. */
public class XAction {

	private String name;
	private String tooltip;
	private boolean enabled = true;

	public void setName(String name) {
		this.name = name;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getName() {
		return name;
	}

	public String getTooltip() {
		return tooltip;
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public String toString() {
		return name + (enabled ? "" : " (disabled)") + (tooltip != null ? ": " + tooltip : "");
	}
}
