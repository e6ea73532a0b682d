/*
 * Edits weighted-average summarizers by letting the user pick the weight field from the Double,
 * Integer and Date fields in the aggregated field's table. setup must run before the combo can
 * offer options: it fills numericFields and selectedField from the original aggregator. The combo
 * action writes the user's choice into selectedField and pushes it back on update. getAggregator
 * turns the choice into a copy of the original summarizer built with that weight field. The nested
 * Factory matches any IWeightedAverageSummarizer.
 */
package com.sytalin.aggregation.ui.internal;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IWeightedAverageSummarizer;
import com.sytalin.aggregation.core.api.summarizer.AbstractWeightedAverageSummarizer;
import com.sytalin.aggregation.ui.api.IAggregatorSetupPanel;
import com.subx.general.data.core.api.DataType;
import com.subx.general.ui.api.widgets.IWidget;
import com.subx.general.ui.iapi.actions.AbstractWidgetAction;
import com.subx.general.ui.iapi.widgets.ComboBox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class WeightedAverageSummarizerSetupPanel extends AbstractAggregatorSetupPanel<IWeightedAverageSummarizer> {

	public static class Factory implements IAggregatorSetupPanel.Factory {

		@Override
		public boolean isSetupFor(Object summarizer, boolean initialDrop) {
			// Matches on the interface alone; initialDrop plays no part.
			return summarizer instanceof IWeightedAverageSummarizer;
		}

		@Override
		public IAggregatorSetupPanel create() {
			return new WeightedAverageSummarizerSetupPanel();
		}

		public boolean created(Object object) {
			// Exact class comparison, so instances of subclasses are not counted as created by
			// this factory.
			return object.getClass() == WeightedAverageSummarizerSetupPanel.class;
		}

		public String getLabel() {
			return Messages.getString("WeightedAverageSummarizerSetupPanel_FactoryLabel"); //$NON-NLS-1$
		}

		public Class<? extends IAggregatorSetupPanel> getProducedType() {
			return WeightedAverageSummarizerSetupPanel.class;
		}
	}

	/**
	 * Candidate weight fields; stays null until setup runs.
	 */
	List<IAggregationField> numericFields;
	/**
	 * Current weight choice; null makes isValidSetup fail.
	 */
	IAggregationField selectedField;

	@Override
	protected JPanel createComponent() {
		JPanel panel = new JPanel(new MigLayout("insets 0, gapy 6")); //$NON-NLS-1$

		panel.add(new JLabel(Messages.getString("WeightedAverageSummarizerSetupPanel_Message")), "spanx, wrap"); //$NON-NLS-1$ //$NON-NLS-2$
		panel.add(new JLabel(Messages.getString("WeightedAverageSummarizerSetupPanel_ComboLabel"))); //$NON-NLS-1$

		// Binds the combo to this panel's fields: performAction stores the picked value,
		// updateAction reselects selectedField, and the options come from numericFields.
		final AbstractWidgetAction<IAggregationField> action = new AbstractWidgetAction<IAggregationField>(this) {

			protected void performAction(IWidget<IAggregationField> widget) {
				selectedField = widget.getValue();
			}

			@Override
			protected void updateAction() {
				super.updateAction();
				setCurrentValue(selectedField);
			}

			public Collection<? extends IAggregationField> getCurrentOptions() {
				return numericFields;
			}
		};

		final ComboBox<IAggregationField> combo = new ComboBox<IAggregationField>(action, false, false) {
			@Override
			protected String getValueString(IAggregationField value) {
				// A null selection gets a null label rather than failing on getLabel.
				return value != null ? value.getLabel() : null;
			}
		};
		panel.add(combo, "pushx, growx"); //$NON-NLS-1$

		update();

		return panel;
	}

	@Override
	public void setup(IAggregationField field, Object aggregator, boolean allowMultiple) {
		super.setup(field, aggregator, allowMultiple);
		// Only the abstract base class gets initializeFromField, which runs before its weight
		// field is read further down.
		if (originalAggregator instanceof AbstractWeightedAverageSummarizer) {
			((AbstractWeightedAverageSummarizer) originalAggregator).initializeFromField(field);
		}

		numericFields = new ArrayList<IAggregationField>();
		for (final IAggregationField f : field.getTable().getAvailableFields()) {
			// Date counts as a valid weight type next to the two numeric types.
			if (f.getType() == DataType.Double || f.getType() == DataType.Integer || f.getType() == DataType.Date) {
				numericFields.add(f);
			}
		}

		// Starts from the original aggregator's weight field and may be null until the user picks
		// one.
		selectedField = originalAggregator.getWeightField();
		update();
	}

	@Override
	public boolean isValidSetup() {
		return selectedField != null;
	}

	@Override
	public Object getAggregator() {
		// Builds the result with the chosen weight field, which isValidSetup requires to be
		// non-null.
		return originalAggregator.createCopy(selectedField);
	}
}
