/*
 * Lets the user edit a bin quantizer's bin width, offset, sort order and number format, then
 * produces a new quantizer from those settings. setup copies the four values from the aggregator
 * into fields, and createComponent builds widgets whose actions write edits back into those same
 * fields. The number format is edited through a property inspector bound to the inner Wrapper,
 * which reads and writes the shared format field. getAggregator reads the text fields, so it
 * depends on createComponent having run, and builds the result with createCopy.
 */
package com.sytalin.aggregation.ui.internal.sql;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IBinQuantizer;
import com.sytalin.aggregation.core.api.quantizer.AbstractBinQuantizer;
import com.sytalin.aggregation.ui.api.IAggregatorSetupPanel;
import com.sytalin.aggregation.ui.internal.AbstractAggregatorSetupPanel;
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.numberformat.IHasNumberFormat;
import com.subx.general.core.api.numberformat.INumberFormat;
import com.subx.general.core.api.numberformat.LocaleResolver;
import com.subx.general.core.api.numberformat.XStandardNumberFormat;
import com.subx.general.data.core.api.Sort;
import com.subx.general.ui.api.actions.context.XSimpleActionContext;
import com.subx.general.ui.api.property.XPropertyInspectorWidget;
import com.subx.general.ui.api.widgets.IWidget;
import com.subx.general.ui.iapi.MigLayoutConstants;
import com.subx.general.ui.iapi.UIUtilities;
import com.subx.general.ui.iapi.actions.AbstractWidgetAction;
import com.subx.general.ui.iapi.widgets.ComboBox;
import com.subx.general.ui.iapi.widgets.DoubleTextField;

import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

public class BinQuantizerSetupPanel extends AbstractAggregatorSetupPanel<IBinQuantizer> {

	/**
	 * Plugs this panel into the setup-panel lookup: it claims any IBinQuantizer and builds a fresh
	 * panel for each request.
	 */
	public static class Factory implements IAggregatorSetupPanel.Factory {

		@Override
		public boolean isSetupFor(Object quantizer, boolean initialDrop) {
			// initialDrop plays no part; any IBinQuantizer, whatever its concrete class, is
			// accepted.
			return quantizer instanceof IBinQuantizer;
		}

		@Override
		public IAggregatorSetupPanel create() {
			return new BinQuantizerSetupPanel();
		}

		public boolean created(Object object) {
			// Exact class comparison, so an instance of a subclass of this panel returns false.
			return object.getClass() == BinQuantizerSetupPanel.class;
		}

		public String getLabel() {
			return Messages.getString("BinQuantizerSetupPanel_FactoryLabel"); //$NON-NLS-1$
		}

		public Class<? extends IAggregatorSetupPanel> getProducedType() {
			return BinQuantizerSetupPanel.class;
		}

	}

	protected XPropertyInspectorWidget widget;
	private INumberFormat.Single format = XStandardNumberFormat.cFactory.getDefaultFormat(LocaleResolver.unassessedSystemDefault());
	/**
	 * Working copy of the settings: setup seeds these, the widget actions and Wrapper update them,
	 * and getAggregator passes them to createCopy.
	 */
	private double offset;
	private double binWidth;
	private Sort sort;
	private DoubleTextField offsetTextField;
	private DoubleTextField widthTextField;

	@Override
	public void setup(IAggregationField field, Object aggregator, boolean allowMultiple) {
		super.setup(field, aggregator, allowMultiple);
		// For AbstractBinQuantizer subclasses the field is applied before the getters below run,
		// so the copied offset, width, format and sort reflect that field.
		if (originalAggregator instanceof AbstractBinQuantizer) {
			((AbstractBinQuantizer)originalAggregator).initializeFromField(field);
		}
		offset = originalAggregator.getOffset();
		binWidth = originalAggregator.getWidth();
		format = originalAggregator.getNumberFormat();
		sort = originalAggregator.getSort();
	}

	@Override
	public Object getAggregator() {
		// The text fields are assigned only in createComponent; a null value leaves the stored
		// value unchanged, e.g. an empty offset field with offset 2.0 still yields offset 2.0.
		Double val = (Double)offsetTextField.getValue();
		if (val != null)
			offset = val;
		val = (Double)widthTextField.getValue();
		if (val != null)
			binWidth = val;
		// Every call builds a new quantizer from the current working values.
		return originalAggregator.createCopy(offset, binWidth, format, sort);
	}

	@Override
	protected JPanel createComponent() {
		JPanel panel = new JPanel(new MigLayout(MigLayoutConstants.extendZeroInsetConstraints("nocache"))); //$NON-NLS-1$
		JTextArea area = UIUtilities.createNonInteractiveTextArea(panel, Messages.getString("BinQuantizerSetupPanel_Message")); //$NON-NLS-1$
		area.setSize(300, 10000);
		panel.add(area, "spanx, growx, wrap"); //$NON-NLS-1$
		JPanel fieldsPanel = new JPanel(new MigLayout(MigLayoutConstants.extendZeroInsetConstraints("wrap 2"))); //$NON-NLS-1$
		fieldsPanel.add(new JLabel(Messages.getString("BinQuantizerSetupPanel_BinWidthLabel"))); //$NON-NLS-1$
		// performAction stores only non-null entries; updateAction pushes the stored binWidth back
		// into the widget whenever the panel refreshes.
		AbstractWidgetAction<Double> widthAction = new AbstractWidgetAction<Double>(this) {

			protected void performAction(IWidget<Double> widget) {
				if (widget.getValue() != null)
					binWidth = widget.getValue();
			}

			@Override
			protected void updateAction() {
				super.updateAction();
				setCurrentValue(binWidth);
			}
		};
		// The field starts from whatever binWidth holds when the panel is built, i.e. the value
		// copied in setup.
		widthTextField = new DoubleTextField(binWidth, widthAction, 2, false);
		fieldsPanel.add(widthTextField, "w 40"); //$NON-NLS-1$
		AbstractWidgetAction<Double> offsetAction = new AbstractWidgetAction<Double>(this) {

			protected void performAction(IWidget<Double> widget) {
				if (widget.getValue() != null)
					offset = widget.getValue();
			}

			@Override
			protected void updateAction() {
				super.updateAction();
				setCurrentValue(offset);
			}
		};
		fieldsPanel.add(new JLabel(Messages.getString("BinQuantizerSetupPanel_BinOffsetLabel"))); //$NON-NLS-1$
		offsetTextField = new DoubleTextField(offset, offsetAction, 2, false);
		fieldsPanel.add(offsetTextField, "growx"); //$NON-NLS-1$
		// Unlike the numeric actions, a null selection is stored as is; updateAction offers every
		// Sort constant as an option.
		AbstractWidgetAction<Sort> sortAction = new AbstractWidgetAction<Sort>(this) {

			protected void performAction(IWidget<Sort> widget) {
				sort = widget.getValue();
			}

			@Override
			protected void updateAction() {
				super.updateAction();
				setCurrentValue(sort);
				setCurrentOptions(Arrays.asList(Sort.values()));
			}
		};
		fieldsPanel.add(new JLabel(Messages.getString("BinQuantizerSetupPanel_SortLabel"))); //$NON-NLS-1$
		fieldsPanel.add(new ComboBox(sortAction));
		panel.add(fieldsPanel, "aligny top, gapafter 4"); //$NON-NLS-1$
		// The inspector edits the number format through the Wrapper placed in the context, so
		// changes land in the format field used by getAggregator.
		widget = XPropertyInspectorWidget.cFactory.create(createContext(), true, false);
		widget.expandFirstHeading();
		panel.add(new JScrollPane(widget.getComponent(), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), "push, grow"); //$NON-NLS-1$
		// Called only after every widget and its action exist.
		update();
		return panel;
	}

	@Override
	public boolean isValidSetup() {
		// Only a strictly positive width is valid: 0.5 passes, while 0, -1.5 and NaN fail, because
		// comparisons with NaN are false.
		return binWidth > 0;
	}

	private XSimpleActionContext<IHasNumberFormat.SingleMutable> createContext() {
		XSimpleActionContext<IHasNumberFormat.SingleMutable> context = XSimpleActionContext.cFactory.create();
		context.setValue(new Wrapper());
		return context;
	}



	/**
	 * Adapter exposing the panel's format field as a mutable number-format holder; it reports no
	 * listener support, so add and remove both return false.
	 */
	private class Wrapper implements IHasNumberFormat.SingleMutable {

		@Override
		public INumberFormat.Single getNumberFormat() {
			return format;
		}

		public boolean canSetNumberFormat() {
			return true;
		}

		public void setNumberFormat(INumberFormat format) {
			// The cast means any format that is not an INumberFormat.Single throws
			// ClassCastException; update() then refreshes the panel after the change.
			BinQuantizerSetupPanel.this.format = (INumberFormat.Single) format;
			update();
		}

		public boolean addListener(IListener listener) {
			return false;
		}

		public boolean removeListener(IListener listener) {
			return false;
		}

	}

}
