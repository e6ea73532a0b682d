/*
 * Shows a label with a hover explanation and three radio buttons, one per update behavior, and
 * holds the chosen behavior for an inspector action. Each button works out whether it is checked
 * by comparing the shared selection field with its own constant. Clicking a button goes through
 * setValue, so the action is fired with the new value.
 */
package com.sytalin.aggregation.ui.iapi;

import com.sytalin.aggregation.core.api.matrix.UpdateBehavior;
import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.actions.swing.InspectorValueAction;
import com.subx.general.ui.iapi.widgets.ExplanationWidget;
import com.subx.general.ui.iapi.widgets.PanelWidget;
import com.subx.general.ui.iapi.widgets.RadioButton;

import java.text.MessageFormat;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class UpdateBehaviorWidget extends PanelWidget<UpdateBehavior> {
    /**
     * MessageFormat pattern in which {0} is the general explanation and {1} is the bold note about
     * all-rows exclusion, each in its own div.
     */
    private static final String EXPLANATION_PATTERN = "<html><div>{0}</div><div><b>{1}</b></div>";
    /**
     * Null until setValue is called, and while it is null no radio button is checked.
     */
    private UpdateBehavior selection;
    
    public UpdateBehaviorWidget(AbstractInspectorAction<UpdateBehavior> action) {
        super(action);
        setLayout(new MigLayout("insets 0"));
        add(new JLabel(Messages.getString("UpdateBehaviorWidget_UpdateBehaviorLabel")), "split2, pushx, growx");
        add(new ExplanationWidget(UpdateBehaviorWidget::getUpdateBehaviorExplanation), "wrap");
        add(new RadioButton(createButtonAction(UpdateBehavior.REMOVE_ITEMS)), "gapx 10, spanx, wrap");
        add(new RadioButton(createButtonAction(UpdateBehavior.REMOVE_DATA)), "gapx 10, spanx, wrap");
        add(new RadioButton(createButtonAction(UpdateBehavior.KEEP_ALL)), "gapx 10, spanx, wrap");
    }

    @Override
    public UpdateBehavior getValue() {
        return selection;
    }

    @Override
    public void setValue(UpdateBehavior value) {
        selection = value;
        // The value is stored before the action fires, so anything that reads getValue during the
        // event sees the new behavior.
        fireAction();
    }
    
    private InspectorValueAction<Boolean> createButtonAction(UpdateBehavior ub) {
        return new InspectorValueAction<Boolean>(ub.toString(), () -> selection == ub, b -> setValue(ub));
    }
    protected static String getUpdateBehaviorExplanation() {
        return MessageFormat.format(EXPLANATION_PATTERN, 
                Messages.getString("UpdateBehaviorWidget_UpdateBehaviorExplanation"),
                Messages.getString("UpdateBehaviorWidget_AllRowsExclusion"));
    }
}
