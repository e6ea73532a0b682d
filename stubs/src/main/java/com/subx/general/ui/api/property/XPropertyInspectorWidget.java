package com.subx.general.ui.api.property;

import com.subx.general.core.api.numberformat.IHasNumberFormat;
import com.subx.general.core.api.numberformat.XStandardNumberFormat;
import com.subx.general.ui.api.actions.context.IActionContext;

import java.text.DecimalFormat;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Stand-in for the host's or the maker's com.subx.general.ui.api.property.XPropertyInspectorWidget: of the properties
 * of its context it shows only the number format of an IHasNumberFormat.SingleMutable, as a pattern in a plain field,
 * and sets each valid pattern typed there.
 */
public class XPropertyInspectorWidget {

	public static final Factory cFactory = new Factory();

	public static class Factory {

		public XPropertyInspectorWidget create(IActionContext context, boolean showHeadings, boolean scrollable) {
			return new XPropertyInspectorWidget(context.getInterface(IHasNumberFormat.SingleMutable.class));
		}
	}

	private final JPanel component = new JPanel();

	private XPropertyInspectorWidget(IHasNumberFormat.SingleMutable target) {
		if (target != null) {
			JTextField pattern = new JTextField(String.valueOf(target.getNumberFormat()), 16);
			pattern.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void insertUpdate(DocumentEvent e) {
					changed();
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					changed();
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					changed();
				}

				private void changed() {
					try {
						new DecimalFormat(pattern.getText());
					} catch (IllegalArgumentException e) {
						return;
					}
					if (target.canSetNumberFormat())
						target.setNumberFormat(XStandardNumberFormat.cFactory.getNumberFormat(pattern.getText(), Locale.getDefault()));
				}
			});
			component.add(new JLabel("Number format"));
			component.add(pattern);
		}
	}

	/** The stand-in's inspector has one property and no headings to expand. */
	public void expandFirstHeading() {
	}

	public JComponent getComponent() {
		return component;
	}
}
