/*
 * Builds the setup UI for an identity quantizer: an instruction text, a sort chooser for non-date
 * fields, a check box that turns a number format on or off, and a property inspector for that
 * format. The chosen sort, the flag and the format live in panel fields that the widget actions
 * read and write, and update pushes them back into the widgets. getAggregator copies the original
 * quantizer with the chosen sort, and with the format only when the flag is set; every setup
 * counts as valid.
 */
package com.sytalin.aggregation.ui.internal;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IIdentityQuantizer;
import com.sytalin.aggregation.ui.api.IAggregatorSetupPanel;
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.numberformat.IHasNumberFormat;
import com.subx.general.core.api.numberformat.INumberFormat;
import com.subx.general.core.api.numberformat.LocaleResolver;
import com.subx.general.core.api.numberformat.XStandardNumberFormat;
import com.subx.general.core.iapi.numberformat.NumberFormatManager;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.Sort;
import com.subx.general.ui.api.actions.context.XSimpleActionContext;
import com.subx.general.ui.api.property.XPropertyInspectorWidget;
import com.subx.general.ui.api.widgets.IWidget;
import com.subx.general.ui.iapi.MigLayoutConstants;
import com.subx.general.ui.iapi.UIUtilities;
import com.subx.general.ui.iapi.actions.AbstractWidgetAction;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.widgets.CheckBox;
import com.subx.general.ui.iapi.widgets.ComboBox;

import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

/** An identity quantizer setup which allows for using a number format
 */
public class AllValuesQuantizerSetupPanel extends AbstractAggregatorSetupPanel<IIdentityQuantizer>
{
	public static class Factory implements IAggregatorSetupPanel.Factory
	{
		@Override
		public boolean isSetupFor(Object quantizer, boolean initialDrop)
		{
			// On an initial drop this factory declines, so identity quantizers are then left to
			// other factories or to none.
			return quantizer instanceof IIdentityQuantizer && !initialDrop;
		}

		@Override
		public IAggregatorSetupPanel create()
		{
			return new AllValuesQuantizerSetupPanel();
		}

		@Override
		public boolean created(Object object)
		{
			return object.getClass() == AllValuesQuantizerSetupPanel.class;
		}

		@Override
		public String getLabel()
		{
			return Messages.getString("AllValuesQuantizerSetupPanel_FactoryLabel"); //$NON-NLS-1$
		}

		@Override
		public Class<? extends IAggregatorSetupPanel> getProducedType()
		{
			return AllValuesQuantizerSetupPanel.class;
		}
	}

	Sort sort;
	boolean useFormat = false;
	INumberFormat.Single format;

	IAggregationField field;

	@Override
	public void setup(IAggregationField field, Object aggregator, boolean allowMultiple)
	{
		super.setup(field, aggregator, allowMultiple);
		// The field has to be stored before the next getComponent call reaches createComponent,
		// which reads its type.
		this.field = field;
	}

	@Override
	protected JPanel createComponent()
	{
		JPanel panel = new JPanel(new MigLayout(MigLayoutConstants.extendZeroInsetConstraints("wrap"))); //$NON-NLS-1$
		boolean isDate = field.getType() == DataType.Date || field.getType() == DataType.DateTime;
		String message = isDate ? Messages.getString("AllValuesQuantizerSetupPanel.AllDatesInstructions") : Messages.getString("AllValuesQuantizerSetupPanel_Message"); //$NON-NLS-1$ //$NON-NLS-2$
		JTextArea area = UIUtilities.createNonInteractiveTextArea(panel, message);
		// Sort and format are re-read here rather than in setup, so every rebuild starts again
		// from the original quantizer.
		sort = originalAggregator.getSort();
		format = originalAggregator.getNumberFormat();
		// When the quantizer has no format, the flag starts off and a locale default is filled in:
		// a date format for Date and DateTime fields, otherwise the standard number format. The
		// inspector therefore always has a value to show.
		useFormat = format != null;
		if(format == null)
			if(isDate)
				format = NumberFormatManager.getInstance().getDefaultDateFormat(LocaleResolver.unassessedSystemDefault());
			else
				format = XStandardNumberFormat.cFactory.getDefaultFormat(LocaleResolver.unassessedSystemDefault());
		//Force a small max width, so the heading will wrap
		area.setSize(300, 10000);
		panel.add(area, "pushx, growx, gapbottom 4"); //$NON-NLS-1$
		if(!isDate)
		{
			// The lambdas read and write the sort field and offer every Sort constant as an
			// option.
			ValueAction<Sort> sortAction = new ValueAction<Sort>(() -> sort, (v) -> sort = v, () -> Arrays.asList(Sort.values()));
			ComboBox<Sort> sortCombo = new ComboBox<Sort>(sortAction);
			panel.add(new JLabel(Messages.getString("AllValuesQuantizerSetupPanel_SortLabel")), "gapbefore 2, split"); //$NON-NLS-1$ //$NON-NLS-2$
			panel.add(sortCombo, "wrap"); //$NON-NLS-1$
		}
		AbstractWidgetAction<Boolean> checkAction = new AbstractWidgetAction<Boolean>(this)
		{
			@Override
			protected void updateAction()
			{
				super.updateAction();
				// On every update the check box is reset to the current flag.
				setCurrentValue(useFormat);
			}

			@Override
			protected void performAction(IWidget<Boolean> widget)
			{
				useFormat = widget.getValue();
			}
		};
		CheckBox box = new CheckBox(checkAction);
		box.setText(Messages.getString("AllValuesQuantizerSetupPanel_UseNumberFormatCheckBox")); //$NON-NLS-1$
		panel.add(box);
		// The inspector edits a Wrapper that exposes the panel's format field.
		widget = XPropertyInspectorWidget.cFactory.create(createContext(), true, false);
		widget.expandFirstHeading();
		panel.add(new JScrollPane(widget.getComponent(), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), "push, grow, wmin 300"); //$NON-NLS-1$
		update();
		return panel;
	}

	protected XPropertyInspectorWidget widget;

	@Override
	public Object getAggregator()
	{
		// With the box unchecked, the copy gets a null format even though a default format is held
		// for the inspector.
		INumberFormat.Single numberFormat = useFormat ? format : null;
		return originalAggregator.createCopy(sort, numberFormat);
	}

	@Override
	public boolean isValidSetup()
	{
		return true;
	}

	private XSimpleActionContext<IHasNumberFormat.SingleMutable> createContext()
	{
		XSimpleActionContext<IHasNumberFormat.SingleMutable> context = XSimpleActionContext.cFactory.create();
		context.setValue(new Wrapper());
		return context;
	}

	/**
	 * Adapts the panel's format field for the inspector. Format editing is allowed only while the
	 * check box is on. A new format is stored and update is called, because the listener methods
	 * register nothing and return false.
	 */
	private class Wrapper implements IHasNumberFormat.SingleMutable
	{
		@Override
		public INumberFormat.Single getNumberFormat()
		{
			return format;
		}

		@Override
		public boolean canSetNumberFormat()
		{
			return useFormat;
		}

		@Override
		public void setNumberFormat(INumberFormat format)
		{
			AllValuesQuantizerSetupPanel.this.format = (INumberFormat.Single)format;
			update();
		}

		@Override
		public boolean addListener(IListener listener)
		{
			return false;
		}

		@Override
		public boolean removeListener(IListener listener)
		{
			return false;
		}
	}
}
