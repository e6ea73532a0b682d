/*
 * Shows a dialog where the user picks a quantizer type for a field from a list, configures it in
 * the matching setup panel, and gets the result back as QuantizedField values. The constructor
 * builds one setup panel for each quantizer factory the field offers, reusing the passed quantizer
 * for the factory that created it. All panels are kept, so switching the list selection does not
 * lose what was entered. The list action swaps the selected panel into contents. The OK handling
 * writes that panel's validity and aggregator into the dialog state, and configureQuantizer turns
 * that state into one or several QuantizedField objects.
 */
package com.sytalin.aggregation.ui.internal;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.ui.api.IAggregatorSetupPanel;
import com.subx.general.core.api.ReturnState;
import com.subx.general.core.iapi.util.ObjectUtilities;
import com.subx.general.ui.api.actions.swing.AbstractSimpleInspectorAction;
import com.subx.general.ui.api.actions.swing.AbstractSubxAction;
import com.subx.general.ui.api.widgets.DialogState;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.iapi.dialogs.DialogContentPane;
import com.subx.general.ui.iapi.dialogs.SubxDialog;
import com.subx.general.ui.iapi.widgets.MigButtonPanel;
import com.subx.general.ui.iapi.widgets.SingleListWidget;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

public class QuantizedFieldSetupPane extends DialogContentPane {
	
	/**
	 * Connects the list widget to quantizerPanels and quantizerSetup. It is assigned in the
	 * constructor.
	 */
	private AbstractSimpleInspectorAction<IAggregatorSetupPanel> listAction;
	
	private IAggregationField field;
	
	/**
	 * Chosen in the constructor. It must be non-null afterwards, because the constructor, the OK
	 * handling and canPerformOKAction all call it without a null check.
	 */
	IAggregatorSetupPanel quantizerSetup; // the currently selected setup panel

	
	/**
	 * Holds one panel per available factory, in factory order, for the whole life of the pane.
	 */
	private List<IAggregatorSetupPanel> quantizerPanels;	/** to preserve state when changing panels */
	/**
	 * Holds only the component of the selected panel, which is replaced on each list selection.
	 */
	private JComponent contents;

	public static List<QuantizedField> configureQuantizer(Component parent, IAggregationField field,
			IQuantizer quantizer, boolean forGroup, boolean allowMultiple) {
		// forGroup changes only the dialog title.
		SubxDialog dialog = SubxDialog.createDialog(parent, forGroup ? 
				Messages.getString("QuantizedFieldSetupPane.GroupDialogTitle") : Messages.getString("QuantizedFieldSetupPane_Title"), true); //$NON-NLS-1$ //$NON-NLS-2$
		QuantizedFieldSetupPane pane = new QuantizedFieldSetupPane(dialog, field, quantizer, allowMultiple);
		dialog.setContentPane(pane);
		dialog.pack();
		dialog.centerToOwner();
		// Fixing the minimum size at the packed size keeps the dialog from shrinking below its
		// first layout.
		dialog.setMinimumSize(dialog.getSize());
		dialog.setVisible(true);
		// A List value becomes one QuantizedField per quantizer, all for the same field. Any other
		// value is cast to a single IQuantizer. A result other than OK, including an invalid setup
		// reported as Cancel, gives an empty list.
		if (dialog.getDialogState().result == ReturnState.State.OK) {
			if (dialog.getDialogState().value instanceof List) {
				List<IQuantizer> list = ObjectUtilities.cast(dialog.getDialogState().value);
				return list.stream()
						.map(q -> new QuantizedField(field, q))
						.collect(Collectors.toList());
			}
			// Reuses the parameter for the chosen quantizer, which may come from a different
			// factory than the one passed in.
			quantizer = (IQuantizer) dialog.getDialogState().value;
			return Arrays.asList(new QuantizedField(field, quantizer));
		} else
			return Collections.emptyList();
	}
	
	public QuantizedFieldSetupPane(SubxDialog dialog, IAggregationField aField, 
			IQuantizer quantizer, boolean allowMultiple) {
		super(dialog, new MigLayout("insets dialog, gapy 6", "[grow 0][]")); //$NON-NLS-1$ //$NON-NLS-2$
		// Starts from a fresh DialogState whose value is null, so only this pane's OK handling
		// fills it in.
		dialog.setDialogState(new DialogState(null));
		field = aField;
		quantizerPanels = new ArrayList<> (field.getAvailableQuantizers().size());
		for (IQuantizer.Factory<?> factory: field.getAvailableQuantizers()) {
			// factory.created decides whether the passed quantizer belongs to this factory. Every
			// other factory gets a freshly created quantizer.
			boolean useArg = quantizer != null && factory.created(quantizer);
			IQuantizer q = useArg ? quantizer : (IQuantizer) factory.create();
			// A quantizer with no registered setup panel gets an EmptySetupPanel, which always
			// reports itself as valid.
			IAggregatorSetupPanel quantizerSetup = AggregatorSetupPanelRegistry.instance().getQuantizerSetupPanel(q, false);
			if (quantizerSetup == null)
				quantizerSetup = new EmptySetupPanel();
			quantizerSetup.setup(field, q, allowMultiple);
			quantizerPanels.add(quantizerSetup);
			// The passed quantizer's panel always wins, while the default factory's panel is taken
			// only while nothing is chosen yet. For example, with factories [A, B(default), C] and
			// a C quantizer passed in, B is chosen first and then replaced by C.
			if (useArg || (this.quantizerSetup == null && factory.equals(field.getDefaultQuantizer())))
				this.quantizerSetup = quantizerSetup;
		}
		
		// Labels each list entry by the factory of its panel's current aggregator. For a List
		// aggregator, the first element decides, and the text "null" is shown when no factory
		// claims it.
		Function<IAggregatorSetupPanel, String> converter = panel -> {
			Object aggregator = panel.getAggregator();
			IQuantizer.Factory<?> f;
			if (aggregator instanceof List)
				f = getFactory(((List<IQuantizer>) aggregator).get(0));
			else
				f = getFactory(((IQuantizer) aggregator));
			return f != null ? f.getLabel() : "null"; //$NON-NLS-1$
		};
		listAction = new AbstractSimpleInspectorAction<IAggregatorSetupPanel>() {

			public Collection<? extends IAggregatorSetupPanel> getOptions() {
				return quantizerPanels;
			}

			@Override
			public IAggregatorSetupPanel getValue() {
				return quantizerSetup;
			}

			@Override
			public void setValue(IAggregatorSetupPanel value) {
				quantizerSetup = value;
				contents.removeAll();
				contents.add(quantizerSetup.getComponent(), "push, grow"); //$NON-NLS-1$
				contents.revalidate();
				contents.repaint();
				QuantizedFieldSetupPane.this.update();
			}

		};
		SingleListWidget<IAggregatorSetupPanel> listWidget = new SingleListWidget<>(listAction, false, converter);
		CompoundBorder border = new CompoundBorder(new LineBorder(UIManager.getColor("borderGrey")), new EmptyBorder(4, 4, 4, 6)); //$NON-NLS-1$
		listWidget.setBorder(border);
		add (listWidget, "gaptop 4, pushy, growy, gapright 12"); //$NON-NLS-1$
		contents = new UpdatablePanel(new MigLayout("insets 0")); //$NON-NLS-1$
		// Sized to the largest panel so that changing the selection keeps one size. This needs
		// every panel to be built first, so it runs after the factory loop.
		contents.setPreferredSize(calculatePreferredSize(contents.getInsets()));
		contents.add(quantizerSetup.getComponent(), "push, grow"); //$NON-NLS-1$
		add (contents, "push, grow, wrap"); //$NON-NLS-1$
		AbstractSubxAction[] actionArr = new AbstractSubxAction[]{createOKAction(), createCancelAction()};
		MigButtonPanel buttonPanel = new MigButtonPanel.HorizontalButtonPanel(actionArr, 0, false, "ok, cancel"); //$NON-NLS-1$
		add (buttonPanel, "alignx right, aligny bottom, spanx, pushx, growx, pushy 1, gaptop 10"); //$NON-NLS-1$
		update();
	}
	
	private Dimension calculatePreferredSize(Insets insets) {
		Dimension size = new Dimension();
		// Takes the maximum width and the maximum height separately before adding the insets. For
		// example, panels of 200x80 and 150x120 give 200x120.
		for (IAggregatorSetupPanel panel: quantizerPanels) {
			Dimension d = panel.getComponent().getPreferredSize();
			size.width = Math.max(size.width, d.width);
			size.height = Math.max(size.height, d.height);
		}
		size.width += insets.left + insets.right;
		size.height += insets.top + insets.bottom;
		return size;
	}
	
	/** The list widget needs a String converter but only the aggregator is passed along so we have to do this....*/
	public IQuantizer.Factory<?> getFactory(IQuantizer value) {
		// Returns the first factory that claims the quantizer, or null if none does.
		for (IQuantizer.Factory<?> factory: field.getAvailableQuantizers()) {
			if (factory.created(value))
				return factory;
		}
		return null;
	}

	@Override
	public void performOKAction() {
		// An invalid setup is reported as Cancel, so configureQuantizer returns an empty list even
		// though the aggregator is still stored.
		dialog.getDialogState().result = quantizerSetup.isValidSetup() ? ReturnState.State.OK : ReturnState.State.Cancel;
		dialog.getDialogState().value = quantizerSetup.getAggregator();
		dialog.setVisible(false);
		dialog.dispose();
	}

	public boolean canPerformOKAction() {
		// Reports the validity of the currently selected setup panel.
		return quantizerSetup.isValidSetup();
	}



	/**
	 * Fallback panel for quantizers that have no registered setup panel. It shows nothing, is
	 * always valid, and returns the aggregator it received in setup.
	 */
	private class EmptySetupPanel extends JPanel implements IAggregatorSetupPanel {

		Object aggregator;
		
		@Override
		public Object getAggregator() {
			return aggregator;
		}

		@Override
		public JComponent getComponent() {
			return this;
		}

		@Override
		public boolean isValidSetup () {
			return true;
		}
		
		@Override
		public void setup(IAggregationField field, Object aggregator, boolean allowMultipleReturn) {
			// allowMultipleReturn is ignored, so this panel returns exactly the object it was
			// given.
			this.aggregator = aggregator;
		}
		
	}


}
