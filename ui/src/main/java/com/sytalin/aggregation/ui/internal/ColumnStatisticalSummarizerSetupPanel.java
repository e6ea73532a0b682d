/*
 * Sets up a statistical summarizer by choosing the second field it needs. setup collects the
 * table's Double, Integer and Date fields and preselects the summarizer's current argument field.
 * createComponent shows an explanatory label and a combo box over those fields, and the combo's
 * action reads and writes selectedField. The setup is valid only while a field is selected, and
 * getAggregator copies the original summarizer with that field.
 */
package com.sytalin.aggregation.ui.internal;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IStatisticalSummarizer;
import com.sytalin.aggregation.ui.api.IAggregatorSetupPanel;
import com.subx.general.data.core.api.DataType;
import com.subx.general.ui.api.widgets.IWidget;
import com.subx.general.ui.iapi.actions.AbstractWidgetAction;
import com.subx.general.ui.iapi.widgets.ComboBox;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ColumnStatisticalSummarizerSetupPanel extends AbstractAggregatorSetupPanel<IStatisticalSummarizer>
{
	public static class Factory implements IAggregatorSetupPanel.Factory
	{
		@Override
		public boolean isSetupFor(Object summarizer, boolean initialDrop)
		{
			// Any statistical summarizer is accepted, whatever the value of initialDrop.
			return summarizer instanceof IStatisticalSummarizer;
		}

		@Override
		public IAggregatorSetupPanel create()
		{
			return new ColumnStatisticalSummarizerSetupPanel();
		}

		@Override
		public boolean created(Object object)
		{
			return object.getClass() == ColumnStatisticalSummarizerSetupPanel.class;
		}

		@Override
		public String getLabel()
		{
			return Messages.getString("ColumnStatisticalSummarizerSetupPanel_FactoryLabel"); //$NON-NLS-1$
		}

		@Override
		public Class<? extends IAggregatorSetupPanel> getProducedType()
		{
			return ColumnStatisticalSummarizerSetupPanel.class;
		}
	}

	List<IAggregationField> numericFields;
	IAggregationField selectedField;

	@Override
	protected JPanel createComponent()
	{
		JPanel panel = new JPanel(new MigLayout("insets 0, gapy 6")); //$NON-NLS-1$
		// The pattern gets the role of the other column (from the argument type) as its first
		// argument and the summarizer's name as its second.
		String message = MessageFormat.format(Messages.getString("ColumnStatisticalSummarizerSetupPanel_Message"), getOtherFieldName(originalAggregator.getArgumentType()), originalAggregator.getName()); //$NON-NLS-1$
		panel.add(new JLabel(message), "spanx, wrap"); //$NON-NLS-1$
		panel.add(new JLabel(Messages.getString("ColumnStatisticalSummarizerSetupPanel_ComboLabel"))); //$NON-NLS-1$
		AbstractWidgetAction<IAggregationField> action = new AbstractWidgetAction<IAggregationField>(this)
		{
			@Override
			protected void performAction(IWidget<IAggregationField> widget)
			{
				selectedField = widget.getValue();
			}

			@Override
			protected void updateAction()
			{
				super.updateAction();
				setCurrentValue(selectedField);
			}

			@Override
			public Collection<? extends IAggregationField> getCurrentOptions()
			{
				// This list is filled in setup, which must therefore run before the combo is
				// built.
				return numericFields;
			}
		};
		ComboBox<IAggregationField> combo = new ComboBox<IAggregationField>(action, false, false){
			@Override
			protected String getValueString(IAggregationField value)
			{
				return value != null ? value.getLabel() : null;
			}
		};
		panel.add(combo, "pushx, growx, wrap"); //$NON-NLS-1$
		update();
		return panel;
	}

	private String getOtherFieldName(IStatisticalSummarizer.ArgumentType argumentType)
	{
		switch(argumentType)
		{
			case Dependent :
				return Messages.getString("ColumnStatisticalSummarizerSetupPanel_Dependent"); //$NON-NLS-1$
			case Independent :
				return Messages.getString("ColumnStatisticalSummarizerSetupPanel_Independent"); //$NON-NLS-1$
			// Any argument type other than Dependent and Independent gets the generic label.
			default :
				return Messages.getString("ColumnStatisticalSummarizerSetupPanel_Other"); //$NON-NLS-1$
		}
	}

	@Override
	public void setup(IAggregationField field, Object aggregator, boolean allowMultiple)
	{
		super.setup(field, aggregator, allowMultiple);
		numericFields = new ArrayList<IAggregationField>();
		// No field is skipped, so the field being configured is listed too when it is numeric.
		for(IAggregationField f : field.getTable().getAvailableFields())
		{
			if(f.getType() == DataType.Double || f.getType() == DataType.Integer || f.getType() == DataType.Date)
				numericFields.add(f);
		}
		// A null argument field leaves nothing selected, which keeps isValidSetup false until the
		// user picks a field.
		selectedField = originalAggregator.getArgumentField();
	}

	@Override
	public boolean isValidSetup()
	{
		return selectedField != null;
	}

	@Override
	public Object getAggregator()
	{
		return originalAggregator.createCopy(selectedField);
	}
}
