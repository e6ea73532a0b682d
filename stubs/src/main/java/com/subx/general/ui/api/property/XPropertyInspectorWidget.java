package com.subx.general.ui.api.property;

import com.subx.general.ui.api.actions.context.IActionContext;

import javax.swing.JComponent;
import javax.swing.JPanel;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.property.XPropertyInspectorWidget: only what the plug-ins call. */
public class XPropertyInspectorWidget {

	public static final Factory cFactory = new Factory();

	public static class Factory {

		public XPropertyInspectorWidget create(IActionContext context, boolean showHeadings, boolean scrollable) {
			return new XPropertyInspectorWidget();
		}
	}

	private final JPanel component = new JPanel();

	private XPropertyInspectorWidget() {
	}

	/** The stand-in's inspector shows no properties of the context, so it has no heading to expand. */
	public void expandFirstHeading() {
	}

	public JComponent getComponent() {
		return component;
	}
}
