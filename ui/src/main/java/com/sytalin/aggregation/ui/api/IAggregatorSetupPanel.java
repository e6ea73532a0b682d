/*
 * Defines a pluggable panel that configures a summarizer or quantizer for an aggregation field,
 * plus static helpers that decide whether such setup is needed and run it. The helpers ask the
 * shared panel registry for a panel, call setup on it, host it in a modal dialog and turn the
 * dialog's result value into summarized or quantized fields. A cancelled dialog yields null or an
 * empty list, while a missing panel passes the aggregator through unchanged. The panel itself
 * reports its Swing component, whether its current input is valid, and the aggregator it built.
 */
package com.sytalin.aggregation.ui.api;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.ui.internal.AggregatorSetupDialogContentPane;
import com.sytalin.aggregation.ui.internal.AggregatorSetupPanelRegistry;
import com.sytalin.aggregation.ui.internal.QuantizedFieldSetupPane;
import com.subx.general.core.api.ReturnState;
import com.subx.general.core.api.factory.IFactory;
import com.subx.general.core.iapi.util.ObjectUtilities;
import com.subx.general.data.core.api.DataType;
import com.subx.general.ui.iapi.dialogs.SubxDialog;

import java.awt.Component;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;

public interface IAggregatorSetupPanel
    {
    //- Interfaces -------------------------------------------------------------------------------
    public static interface Factory extends IFactory<IAggregatorSetupPanel>
        {
        public boolean isSetupFor(Object aggregator, boolean initialDrop);
        }

    //- Static Classes ---------------------------------------------------------------------------
    public static class Utilities
        {
        /**
         * Setup is needed exactly when the registry has a panel for this summarizer outside the
         * initial-drop case.
         */
        public static boolean needsSetup(ISummarizer summarizer)
            {
            return AggregatorSetupPanelRegistry.instance().getSummarizerSetupPanel(summarizer, false) != null;
            }

        public static SummarizedField setupSummarizer(Component parent, IAggregationField field, ISummarizer summarizer, boolean initialDrop)
            {
            // The lookup depends on initialDrop, so a summarizer that needs no panel on first drop
            // may still get one when edited later.
            IAggregatorSetupPanel setupPanel = AggregatorSetupPanelRegistry.instance().getSummarizerSetupPanel(summarizer, initialDrop);
            if (setupPanel != null)
                {
                // Summarizer setup never allows multiple results, unlike quantizer setup.
                setupPanel.setup(field, summarizer, false);

                SubxDialog dialog = SubxDialog.createDialog(parent, MessageFormat.format(Messages.getString("IAggregatorSetupPanel_SummarizerSetupTitle"), field.getName()), true); //$NON-NLS-1$
                dialog.setContentPane(new AggregatorSetupDialogContentPane(dialog, setupPanel));
                dialog.pack();
                dialog.centerToOwner();
                // Fixing the minimum size to the packed size stops the user from shrinking the
                // dialog below its laid-out content.
                dialog.setMinimumSize(dialog.getSize());
                dialog.setVisible(true);
                // The dialog's value is expected to be the configured summarizer; it is cast
                // directly, so any other type fails here.
                if (dialog.getDialogState().result == ReturnState.State.OK)
                    {
                    return new SummarizedField(field, (ISummarizer)dialog.getDialogState().value);
                    }
                // Null signals a cancelled dialog, which differs from the no-panel case below that
                // returns a field.
                return null;
                }
            return new SummarizedField(field, summarizer);
            }

        public static boolean needsSetup(IQuantizer quantizer)
            {
            return AggregatorSetupPanelRegistry.instance().getQuantizerSetupPanel(quantizer, false) != null;
            }

        /**
         * Decides whether the generic quantized-field pane is used instead of a registry panel.
         * For example, a String or Integer field opens it only when not on the initial drop, while
         * a Double field with only one available quantizer skips it and falls through to the
         * registry lookup.
         */
        private static boolean shouldShowSetupPanel(IAggregationField field, boolean initialDrop)
            {
            DataType type = field.getType();
            switch (type)
                {
                case String:
                case Integer:
                    return !initialDrop;

                case Double:
                    return field.getAvailableQuantizers().size() > 1;

                default:
                    return field.getAvailableQuantizers().size() > 1;
                }
            }

        public static List<QuantizedField> setupQuantizer(Component parent, IAggregationField field, IQuantizer quantizer, boolean initialDrop, boolean forGroup, boolean allowMultipleReturn)
        	{
        	// A null quantizer is replaced by a fresh instance from the field's default quantizer
        	// factory, so every later step has a quantizer to work with.
        	if (quantizer == null)
	            {
	            quantizer = field.getDefaultQuantizer().create();
	            }

			// When the generic pane applies, its result is returned as is and the registry panel
			// is never consulted.
			if (shouldShowSetupPanel(field, initialDrop))
				{
				return QuantizedFieldSetupPane.configureQuantizer(parent, field, quantizer, forGroup, allowMultipleReturn);
				}

			IAggregatorSetupPanel setupPanel = AggregatorSetupPanelRegistry.instance().getQuantizerSetupPanel(quantizer, initialDrop);
			if (setupPanel != null)
	            {
				// The group title is used when the quantizer is set up for grouping; the field
				// name is filled into either pattern.
				String titlePattern = forGroup ? Messages.getString("IAggregatorSetupPanel.GroupSetupPanelTitle") : Messages.getString("IAggregatorSetupPanel_QuantizerSetupTitle");
	            setupPanel.setup(field, quantizer, allowMultipleReturn);
	            SubxDialog dialog = SubxDialog.createDialog(parent, MessageFormat.format(titlePattern, field.getName()), true);
	            dialog.setContentPane(new AggregatorSetupDialogContentPane(dialog, setupPanel));
	            dialog.pack();
	            dialog.pack();
	            dialog.centerToOwner();
	            dialog.setMinimumSize(dialog.getSize());
	            dialog.setVisible(true);
	            if (dialog.getDialogState().result == ReturnState.State.OK)
	                {
	            	// A panel that allowed multiple results may return a list of quantizers; each
	            	// becomes its own quantized field for the same field, so one dialog can yield
	            	// several fields.
	            	if (dialog.getDialogState().value instanceof List<?>)
	            		{
	            		List<IQuantizer> list = ObjectUtilities.cast(dialog.getDialogState().value);
						return list.stream().map(q -> new QuantizedField(field,	q)).collect(Collectors.toList());
	            		}
	                return Arrays.asList(new QuantizedField(field, (IQuantizer)dialog.getDialogState().value));
	                }
	            // Cancellation gives an empty list, never null, so callers can iterate the result
	            // directly.
	            return Collections.emptyList();
            	}
			// Without a panel the quantizer, possibly the default created above, is used unchanged
			// as a one-element result.
			return Arrays.asList(new QuantizedField(field, quantizer));
			}

        public static QuantizedField setupQuantizer(Component parent, IAggregationField field, IQuantizer quantizer, boolean initialDrop, boolean forGroup)
        	{
        	// Forces single-result mode and maps the list back to one field, turning an empty list
        	// from a cancelled dialog into null.
        	List<QuantizedField> qFields = setupQuantizer(parent, field, quantizer, initialDrop, forGroup, false);
        	return qFields.isEmpty() ? null : qFields.get(0);
        	}

        }

    //- Interface Methods ------------------------------------------------------------------------
    public void setup(IAggregationField field, Object aggregator, boolean allowMultipleReturn);
    public JComponent getComponent();
    public boolean isValidSetup();
    public Object getAggregator();
    }
