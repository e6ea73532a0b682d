/*
 * Builds the data-navigation preferences page and binds each widget to a setting in the shared
 * XDataNavPreferences object. getPane creates the panel, fetches the preferences, attaches
 * getter/setter actions for every setting, and refreshes the panel once so it shows the stored
 * values. The cancel, commit and reset methods then act on that same preferences object. If
 * getPane has not run yet, cancel and commit do nothing and reset is skipped. The rendezvous
 * setting is a nullable Boolean and is shown through a three-value enum.
 */
package com.sytalin.aggregation.ui.internal;

import com.sytalin.aggregation.core.api.XDataNavPreferences;
import com.sytalin.aggregation.ui.iapi.UpdateBehaviorWidget;
import com.subx.general.ui.api.actions.swing.AbstractSimpleInspectorAction;
import com.subx.general.ui.api.actions.swing.InspectorValueAction;
import com.subx.general.ui.api.preferences.IPreferencesPane;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.widgets.CheckBox;
import com.subx.general.ui.iapi.widgets.ComboBox;
import com.subx.general.ui.iapi.widgets.IntegerTextField;
import com.subx.general.ui.iapi.widgets.LabelLine;

import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class DataNavPreferencesPane implements IPreferencesPane {

  /**
   * Set only by getPane. Until then it is null, which is why cancel and commit check it before
   * use.
   */
  private XDataNavPreferences preferences;
  /**
   * Reset uses this panel to tell whether the page has been built and to refresh its widgets after
   * a rollback.
   */
  private UpdatablePanel pane;

  /**
   * Throws away uncommitted edits by rolling the preferences back. Does nothing if the page was
   * never opened.
   */
  public void cancel() {
    if (preferences != null)
      preferences.rollBack();
  }

  /**
   * Stores the edits made through the widgets. Does nothing if getPane has not yet loaded the
   * preferences.
   */
  public void commit() {
    if (preferences != null)
      preferences.commit();
  }

  /**
   * Builds a new panel each time it is called and fetches the preferences again. Both fields are
   * replaced, so cancel, commit and reset always act on the most recent panel.
   */
  public JComponent getPane() {
    pane = new UpdatablePanel();
    // This must run before any widget action is invoked, because every getter and setter below
    // reads this field.
    preferences = XDataNavPreferences.getPreferences();
    
    pane.setLayout(new MigLayout());
    pane.add(new LabelLine(Messages.getString("DataNavPreferencesPane.LabelLineTitle")), "growx, pushx, spanx 2, wrap 8");

    JLabel label = new JLabel(Messages.getString("DataNavPreferencesPane_EnumeratedValuesLabel"));
    pane.add(label);
    // The anonymous action links the field to the enumerated-values limit. Its setter ignores
    // null, so an empty entry leaves the stored limit as it was.
    IntegerTextField enumValuesField = new IntegerTextField(100000000, new AbstractSimpleInspectorAction<Integer>() {
      @Override
      public Integer getValue() {
        return preferences.getEnumeratedValuesLimit();
      }
      
      @Override
      public void setValue(Integer enumeratedValuesLimit) {
        if (enumeratedValuesLimit != null)
          preferences.setEnumeratedValuesLimit(enumeratedValuesLimit);
      }
    }, 0, true);
    {
      String tipText = Messages.getString("DataNavPreferencesPane_EnumeratedValuesTooltip");
      enumValuesField.setToolTipText(tipText);
      label.setToolTipText(tipText);
    }
    pane.add(enumValuesField, "w 80::,growx, wrap");

    JLabel uniqueValuesLabel = new JLabel(Messages.getString("DataNavPreferencesPane_UniqueValuesLabel"));
    pane.add(uniqueValuesLabel);

    // Works like the enumerated-values field. A null value from the widget is skipped rather than
    // written to the unique-items limit.
    IntegerTextField uniqueItemsField = new IntegerTextField(100000000, new AbstractSimpleInspectorAction<Integer>() {
      @Override
      public Integer getValue() {
        return preferences.getUniqueItemsLimit();
      }
      
      @Override
      public void setValue(Integer uniqueItemsLimit) {
        if (uniqueItemsLimit != null)
          preferences.setUniqueItemsLimit(uniqueItemsLimit);
      }
    }, 0, true);
    {
      String tipText = Messages.getString("DataNavPreferencesPane_UniqueValuesTooltip");
      uniqueItemsField.setToolTipText(tipText);
      uniqueValuesLabel.setToolTipText(tipText);
    }
    pane.add(uniqueItemsField, "w 80::,growx, wrap");

    
    // Each checkbox and trailing widget spans both columns of the label/field grid, then starts a
    // new row.
    String checkboxConstraint = "spanx 2, wrap";
    
    JLabel linkingLabel = new JLabel(Messages.getString("DataNavPreferencesPane.LinkingLabel"));
    {
      String tip = Messages.getString("DataNavPreferencesPane.LinkingTip");
      linkingLabel.setToolTipText(tip);
    }
    pane.add(linkingLabel);
    
    // The options come from Action.values(), and the selected value goes through
    // getRendezvousAction and setRendezvousAction. The combo therefore edits the Boolean
    // preference indirectly; each option shows its localized label through toString.
    ComboBox<Action> rendezvousCombo = new ComboBox<Action>(new ValueAction<Action>(this::getRendezvousAction, this::setRendezvousAction).setOptionsGetter(() -> Arrays.asList(Action.values())));
    pane.add(rendezvousCombo, "pushx, growx, wrap");
    
    // The method references are bound to the preferences object fetched above. The checkbox reads
    // and writes that object directly, with no extra conversion.
    CheckBox box = new CheckBox(new ValueAction<Boolean>(Messages.getString("DataNavPreferencesPane_LikeQualifierPrefLabel"), preferences::isUseInferredLikeQualifierSyntax, preferences::setUseInferredLikeQualifierSyntax));
    {
      String tip = Messages.getString("DataNavPreferencesPane_LikeQualifierPrefTooltip");
      box.setToolTipText(tip);
    }
    pane.add(box, checkboxConstraint);
    
    pane.add(new LabelLine(Messages.getString("DataNavPreferencesPane_InitialSettingsLabel")), "spanx2, growx, pushx, gaptop 25, wrap");
    
    {
      CheckBox livePreviewBox = new CheckBox(new ValueAction<Boolean>(Messages.getString("DataNavPreferencesPane.livePreviewLabel"), preferences::isLivePreviewOn, preferences::setLivePreviewOn));
      livePreviewBox.setToolTipText(Messages.getString("DataNavPreferencesPane.livePreviewTip"));
      pane.add(livePreviewBox, checkboxConstraint);
    }
    
    {
      CheckBox allRowsBox = new CheckBox(new ValueAction<Boolean>(Messages.getString("DataNavPreferencesPane.AllRowsPrefLabel"), preferences::isCreateWithAllRows, preferences::setCreateWithAllRows));
      allRowsBox.setToolTipText(Messages.getString("DataNavPreferencesPane.AllRowsPrefTip"));
      pane.add(allRowsBox, checkboxConstraint);
    }

    // Edits the default update behaviour through the preferences getter and setter. It gets extra
    // top spacing so it sits apart from the checkboxes above.
    pane.add(new UpdateBehaviorWidget(new InspectorValueAction<>(preferences::getDefaultUpdateBehavior, preferences::setDefaultUpdateBehavior)), "gaptop 15," + checkboxConstraint);
    
    // Fills every bound widget from the freshly loaded preferences before the panel is returned.
    // Reset calls update again after a rollback for the same reason.
    pane.update();

    return pane;
  }
  
  /**
   * Three choices that stand for the nullable auto-rendezvous flag: true, false and null. Each
   * label is looked up once, when the enum is initialized.
   */
  public static enum Action {
    USE_IN_MATRIX(Messages.getString("DataNavPreferencesPane.UseInMatrix")),
    DONT_USE(Messages.getString("DataNavPreferencesPane.DontUse")),
    ASK(Messages.getString("DataNavPreferencesPane.Ask")),
    ;
    
    private final String label;
    private Action(String label) {
      this.label = label;
    }
    
    /**
     * Returns the localized label, so the combo box shows readable text rather than the constant
     * name.
     */
    @Override
    public String toString() {
      return label;
    }
  }
  
  /**
   * Maps the stored flag to a combo choice. Null, meaning no preference, becomes ASK; true becomes
   * USE_IN_MATRIX; false becomes DONT_USE.
   */
  protected Action getRendezvousAction() {
    Boolean autoRendezvousOnFields = this.preferences.getAutoRendezvousOnFields();
    if (autoRendezvousOnFields == null) {
      return Action.ASK;
    }
    
    return autoRendezvousOnFields ? Action.USE_IN_MATRIX : Action.DONT_USE;
  }
  
  /**
   * The inverse of getRendezvousAction. ASK falls to the default branch and stores null, so a
   * round trip through the combo keeps all three states apart.
   */
  protected void setRendezvousAction(Action action) {
    switch (action) {
      case USE_IN_MATRIX:
        this.preferences.setAutoRendezvousOnFields(true);
        break;
      case DONT_USE:
        this.preferences.setAutoRendezvousOnFields(false);
        break;
      default:
        this.preferences.setAutoRendezvousOnFields(null);
    }
  }
  

  /**
   * Only acts once the page has been built. It rolls back pending edits, then updates the panel so
   * the widgets show the restored values.
   */
  public void reset() {
    if (pane != null) {
      preferences.rollBack();
      pane.update();
    }
  }
}
