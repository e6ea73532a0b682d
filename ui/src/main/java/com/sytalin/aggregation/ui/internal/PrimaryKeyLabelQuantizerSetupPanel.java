/*
 * Provides the setup panel for a PrimaryKeyLabelQuantizer, where the user picks one of the table's
 * other fields as the label field, and the result is a copy of the original quantizer built with
 * that choice. The nested Factory tells callers which quantizers this panel serves and which panel
 * class it produces. setup must run before createComponent, because the combo's options and its
 * default choice both depend on the field that setup stores.
 */
package com.sytalin.aggregation.ui.internal;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.internal.PrimaryKeyLabelQuantizer;
import com.sytalin.aggregation.ui.api.IAggregatorSetupPanel;
import com.subx.general.data.core.api.IField;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.iapi.UIUtilities;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.widgets.ComboBox;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

public class PrimaryKeyLabelQuantizerSetupPanel extends AbstractAggregatorSetupPanel<PrimaryKeyLabelQuantizer> {
	
	/**
	 * The field being quantized. It is set in setup and left out of the label choices.
	 */
	private IAggregationField field;
	/**
	 * The current label-field choice, which the combo box reads and writes. getAggregator and
	 * isValidSetup both use it, and null means nothing is chosen.
	 */
	private IAggregationField labelField;

	public static class Factory implements IAggregatorSetupPanel.Factory {

		@Override
		public boolean isSetupFor(Object quantizer, boolean initialDrop) {
			// instanceof also matches subclasses of PrimaryKeyLabelQuantizer. The initialDrop flag
			// is ignored.
			return quantizer instanceof PrimaryKeyLabelQuantizer;
		}

		@Override
		public PrimaryKeyLabelQuantizerSetupPanel create() {
			return new PrimaryKeyLabelQuantizerSetupPanel();
		}

		public boolean created(Object object) {
			// Uses exact class equality, unlike isSetupFor, so an instance of a subclass of this
			// panel does not count.
			return object.getClass() == PrimaryKeyLabelQuantizerSetupPanel.class;
		}

		public String getLabel() {
			return Messages.getString("PrimaryKeyLabelQuantizerSetupPanel.Label"); //$NON-NLS-1$
		}

		public Class<? extends IAggregatorSetupPanel> getProducedType() {
			return PrimaryKeyLabelQuantizerSetupPanel.class;
		}
		
	}
	
	@Override
	public void setup(IAggregationField field, Object aggregator, boolean allowMultiple) {
		super.setup(field, aggregator, allowMultiple);
		// Kept here because getFieldOptions filters the table's fields against it.
		this.field = field;
	}

	@Override
	protected JPanel createComponent() {
		UpdatablePanel panel = new UpdatablePanel(new MigLayout("insets 0, gapy 6"));
		JTextArea area = UIUtilities.createNonInteractiveTextArea(panel, Messages.getString("PrimaryKeyLabelQuantizerSetupPanel.Instructions")); //$NON-NLS-1$
		// Giving the text area a fixed width before layout lets it wrap the instructions against
		// that width.
		area.setSize (300, 10_000);
		panel.add (area, "pushx, growx, wrap, gapbottom 4"); //$NON-NLS-1$
		
		// Binds the combo to labelField through a getter and setter lambda pair, with
		// getFieldOptions supplying the choices.
		ValueAction<IAggregationField> fieldAction = new ValueAction<>(() -> labelField, v -> labelField = v,
				this::getFieldOptions);
		ComboBox<IAggregationField> fieldCombo = new ComboBox<>(fieldAction)
				.setLabelProvider(IField::getLabel);
		panel.add(new JLabel (Messages.getString("PrimaryKeyLabelQuantizerSetupPanel.FieldLabel")), "gapbefore 20, gapafter 5, split"); //$NON-NLS-1$ //$NON-NLS-2$
		panel.add (fieldCombo, "wrap"); //$NON-NLS-1$
		
		// Starts from the original quantizer's label field. If that is null, it falls back to the
		// first other field of the table, and it stays null when there is none, which makes
		// isValidSetup return false.
		labelField = originalAggregator.getLabelField().getField();
		if (labelField == null)
			labelField = getFieldOptions().stream().findFirst().orElse(null);
		
		update();
		return panel;
	}
	

	private List<IAggregationField> getFieldOptions() {
		// Filters by identity. For example, quantizing B in a table with fields A, B and C offers
		// [A, C]. The raw List cast adapts the collected stream to List<IAggregationField>.
		return (List) field.getTable().getAvailableFields()
				.stream()
				.filter(f -> f != field)
				.collect(Collectors.toList());
	}

	@Override
	public Object getAggregator() {
		// Builds the result through createCopy on the original aggregator, using the current label
		// choice.
		return originalAggregator.createCopy(labelField);
	}

	@Override
	public boolean isValidSetup() {
		return labelField != null;
	}

}
