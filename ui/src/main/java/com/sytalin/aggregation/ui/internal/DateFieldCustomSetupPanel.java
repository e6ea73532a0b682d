/*
 * Lets the user build a custom date format for an aggregation field from an ordered row of field
 * dropdowns with separator dropdowns between them. setup loads the fields and separators from an
 * existing quantizer. The add and remove buttons, and both dropdown kinds, edit the fields and
 * separators lists. After each change the row is rebuilt or refreshed and the preview text is
 * regenerated. getAggregator turns the lists back into a positional format string and asks the
 * original quantizer for a copy. selectedFieldIndex links the highlighted dropdown to the remove
 * action.
 */
package com.sytalin.aggregation.ui.internal;

import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IDateFieldQuantizer;
import com.subx.general.core.api.numberformat.LocaleResolver;
import com.subx.general.core.iapi.util.ColorUtilities;
import com.subx.general.data.core.api.Sort;
import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.actions.swing.VoidInspectorAction;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.iapi.MigLayoutConstants;
import com.subx.general.ui.iapi.UIUtilities;
import com.subx.general.ui.iapi.swing.ToolBar;
import com.subx.general.ui.iapi.widgets.Button;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormatSymbols;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

public class DateFieldCustomSetupPanel extends UpdatablePanel {
  
  private static final Icon ADD_ICON = com.sytalin.ui.internal.Images.instance().getIcon("icons/Add_20.png");
  private static final Icon REMOVE_ICON = com.sytalin.ui.internal.Images.instance().getIcon("icons/Remove_20.png");
  private static final String INSETS_0 = "insets 0";
  
  /**
   * Computed once, when the class loads. The preview then reuses this year for every panel.
   */
  private static int currentYear = Calendar.getInstance(LocaleResolver.unassessedFormatDefault()).get(Calendar.YEAR);
  /**
   * The separator choices offered in every separator dropdown. The first one, a space, is the
   * default when a field is added.
   */
  private static String[] sSeparators = {" ", ", ", "-", "/", ":", "."};
  /**
   * Holds one separator for each gap between fields. Separator i sits between field i and field
   * i+1, so the invariant is separators.size() == fields.size() - 1.
   */
  List<String> separators = new ArrayList<String>();
  List<DateTimeField> fields = new ArrayList<DateTimeField>();
  /**
   * -1 means no field is selected. Otherwise it is an index into fields; the matching dropdown is
   * highlighted and can be removed.
   */
  int selectedFieldIndex = -1;
  JPanel comboRowPanel;
  JTextArea previewText;
  
  IAggregationField field;
  IDateFieldQuantizer originalQuantizer;
  Sort sort;
  
  public DateFieldCustomSetupPanel() {
    setLayout(new BorderLayout());
    add(createCustomPanel(), BorderLayout.CENTER);
  }
  
  /**
   * Must be called before getAggregator and before any field dropdown lists its values, because
   * both use originalQuantizer. The fields are copied into a new list, so edits do not change the
   * quantizer's own list. An empty field list is seeded with Year, so the row never starts empty.
   */
  protected void setup(IAggregationField field, IDateFieldQuantizer dfq) {
    this.field = field; 
    this.originalQuantizer = dfq;
    this.sort = dfq.getSort();
    separators = parse(dfq.getFormat());
    fields = new ArrayList<>(dfq.getFields());
    if (fields.isEmpty()) {
      fields.add(DateTimeField.Year);
    }
    rebuild();
    update();
  }
  
  protected JPanel createCustomPanel() {
    JPanel panel = new JPanel(new MigLayout(MigLayoutConstants.extendZeroInsetConstraints(INSETS_0)));
    {      
      JTextArea area = UIUtilities.createNonInteractiveTextArea(panel, Messages.getString("DateFieldCustomSetupPanel.Instructions"));
      // Gives the instructions area a width of 300 before layout, so its text wraps to that width.
      area.setSize(300, 10000);
      panel.add(area, "spanx, growx, wrap");
    }
    {
      comboRowPanel = new JPanel(new MigLayout(INSETS_0));
      comboRowPanel.setBackground(Color.white);
      comboRowPanel.setMinimumSize(new Dimension(300, 40));
      int fieldHeight = new JTextField().getPreferredSize().height;
      JScrollPane formatSetupScroller = new JScrollPane(comboRowPanel, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      // The vertical scrollbar is never shown, so the minimum height must fit one row of dropdowns
      // plus the horizontal scrollbar. For example, a field height of 20 and a scrollbar height of
      // 15 give 20 + 15 + 2 = 37.
      int scrollerHeight = fieldHeight + formatSetupScroller.getHorizontalScrollBar().getPreferredSize().height + 2;
      panel.add(formatSetupScroller, MessageFormat.format("pushx, growx, hmin {0,number,#}", scrollerHeight));
     
      ToolBar buttons = new ToolBar("add/remove");
      buttons.setOrientation(ToolBar.VERTICAL);
      buttons.setBackground(this.getBackground());
      {
        VoidInspectorAction addAction = new VoidInspectorAction(ADD_ICON, this::doAddField);
        JButton button = new JButton(addAction);
        button.setToolTipText(Messages.getString("DateFieldCustomSetupPanel.AddTip"));
        button.setFocusable(false);
        buttons.add(button, "wrap");
      }
      
      {
        // The extra canRemoveField supplier decides whether the remove button is enabled. That way
        // it stays disabled when nothing is selected or only one field is left.
        VoidInspectorAction removeAction = new VoidInspectorAction(REMOVE_ICON, this::doRemoveField, this::canRemoveField);
        Button button = new Button((AbstractInspectorAction) removeAction);
        button.setToolTipText(Messages.getString("DateFieldCustomSetupPanel.RemoveTip"));
        button.setFocusable(false);
        buttons.add(button);
      }
      
      panel.add(buttons, "wrap");
    }
    {
      JLabel label = new JLabel(Messages.getString("DateFieldCustomSetupPanel.ExampleLabel"));
      panel.add(label, "gapy 8, wrap");
      previewText = UIUtilities.createNonInteractiveTextArea();
      previewText.setBackground(Color.WHITE);
      // The trailing "!" fixes the preview height at one text-field height. Longer text then
      // scrolls vertically instead of growing the panel.
      panel.add(new JScrollPane(previewText, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), MessageFormat.format("growx, height {0,number,#}!", new JTextField().getPreferredSize().height));
    }
    return panel;
  }
  
  /**
   * Appends a Year field together with a default space separator, which keeps one separator per
   * gap. The new field is selected so it can be removed or changed at once.
   */
  public void doAddField() {
    fields.add(DateTimeField.Year);
    separators.add(sSeparators[0]);
    selectedFieldIndex = fields.size() - 1;
    rebuild();    
  }
  
  /**
   * Requires a selection and at least two fields, so removing can never leave the format empty.
   */
  public boolean canRemoveField() {
    return selectedFieldIndex > -1 && fields.size() > 1;
  }
  
  /**
   * Removes the selected field and one adjacent separator. For the first field, that is the
   * separator after it; otherwise it is the one before. For example, with fields [Y, M, D],
   * separators ["-", "/"] and index 2 selected, "/" and D are removed. The selection then moves to
   * the previous field, or to -1 if the first field was removed.
   */
  public void doRemoveField() {
    if (selectedFieldIndex == 0 && fields.size() > 1)
      separators.remove(0);
    else
      separators.remove(selectedFieldIndex - 1);
    fields.remove(selectedFieldIndex);
    selectedFieldIndex--;
    rebuild();
  }
  
  /**
   * Builds the whole row again, because each dropdown holds a fixed index into the lists. After
   * fields are added or removed, the old dropdowns would point at the wrong entries.
   */
  private void rebuild() {
    comboRowPanel.removeAll();
    for (int i = 0; i < fields.size(); i++) {
      if (i > 0) {
        // The separator dropdown in front of field i edits separators[i-1], the gap between field
        // i-1 and field i.
        DropdownLabel<String> sCombo = new DropdownLabel<String>(new SeparatorSource(i-1));
        sCombo.setBackground(Color.white);
        comboRowPanel.add(sCombo);
      }
      DropdownLabel<DateTimeField> fCombo = createFieldDropdown(i);
      fCombo.setOpaque(true);
      fCombo.setBackground(Color.white);
      comboRowPanel.add(fCombo);
    }
    comboRowPanel.revalidate();
    comboRowPanel.repaint();
    update();
  }
  
  private DropdownLabel<DateTimeField> createFieldDropdown(int index) {
    DropdownLabel<DateTimeField> fCombo = new DropdownLabel<DateTimeField>(new FieldSource(index));
    fCombo.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseReleased(MouseEvent e) {
        // Clicking a field dropdown selects its index. The refresh then moves the highlight and
        // updates the remove button.
        selectedFieldIndex = index;
        update();
      }
    });
    return fCombo;
  }
  
  private Border baseBorder = new EmptyBorder(1, 3, 1, 3);
  /**
   * Both borders have 1-pixel outer insets: a highlight line or empty space. Switching the
   * selection therefore changes the look without shifting the dropdowns.
   */
  private Border selectedBorder = new CompoundBorder(new LineBorder(UIManager.getColor("borderHighlight"), 1), baseBorder);
  private Border unselectedBorder = new CompoundBorder(new EmptyBorder(1, 1, 1, 1), baseBorder);
  
  @Override
  public void update() {
    super.update();
    // field dropdowns sit at even positions, separators between them
    for (int i = 0; i < comboRowPanel.getComponentCount(); i += 2) {
      Component c = comboRowPanel.getComponent(i);
      // Component i holds field i/2. For example, component 4 is the third field and is
      // highlighted when selectedFieldIndex is 2.
      if ((i / 2) == selectedFieldIndex) {
        ((DropdownLabel<?>)c).setBorder(selectedBorder);
        c.setBackground(ColorUtilities.cSelectedColor);
      }
      else {
        ((DropdownLabel<?>)c).setBorder(unselectedBorder);
        c.setBackground(Color.white);
      }
    }
    updateDisplayLabel();
  }
  
  /**
   * Shows the current format applied to fixed sample values, with separators placed between fields
   * exactly as in createFormat. Month, day and weekday names come from the default locale's
   * symbols.
   */
  private void updateDisplayLabel() {
    DateFormatSymbols symbols = DateFormatSymbols.getInstance();
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < fields.size(); i++) {
      if (i > 0) {
        builder.append(separators.get(i - 1));
      }
      String datePart = "";
      switch(fields.get(i)) {
      case Year:
        datePart = Integer.toString(currentYear);
        break;
      case ShortYear:
        // Keeps the last two digits of the four-digit current year.
        datePart = Integer.toString(currentYear).substring(2);
        break;
      case Month:
        datePart = "6";
        break;
      case Month2d:
        datePart = "06";
        break;
      case MonthName:
        // getMonths is zero-based, so index 5 is the sixth month. This matches the numeric samples
        // "6" and "06".
        datePart = symbols.getMonths()[5];
        break;
      case MonthShortName:
        datePart = symbols.getShortMonths()[5];
        break;
      case Week:
        datePart = "46";
        break;
      case Day:
        datePart = "8";
        break;
      case Day2d:
        datePart = "08";
        break;
      case DayOfYear:
        datePart = "322";
        break;
      case DayOfWeek:
        datePart = "5";
        break;
      case DayOfWeekName:
        // getWeekdays is indexed by Calendar day constants, which start at 1 for Sunday. Index 5
        // is Thursday, which matches the numeric day-of-week sample "5".
        datePart = symbols.getWeekdays()[5];
        break;
      case DayOfWeekShortName:
        datePart = symbols.getShortWeekdays()[5];
        break;
      case Hour:
        datePart = "9";
        break;
      case Hour2d:
        datePart = "09";
        break;
      case Minute:
        datePart = "59";
        break;
      case Second:
        datePart = "30";
        break;
      case Millisecond:
        datePart = "234";
        break;
      case Microsecond:
        datePart = "234000";
        break;
      default:
        break;
      }
      builder.append(datePart);
    }
    previewText.setText(builder.toString());
  }
  
  /**
   * Pulls the literal text between {n} placeholders out of a format string and keeps it in order.
   * Placeholder contents are dropped. For example, "{0}-{1}" yields ["-"]. A null format yields an
   * empty list.
   */
  private List<String> parse(String format) {
    List<String> list = new ArrayList<String>();
    if (format!=null) {
      StringBuilder builder = new StringBuilder();
      int i = 0;
      int end = format.length();
      int start = i;
      
      while (i<end) {
        char c = format.charAt(i);
        // A brace that starts a placeholder ends the pending literal. The check i != start stops
        // an empty literal from being added when a placeholder follows the start of the string or
        // another placeholder directly.
        if (c == '{' && i != start) {
          list.add(builder.toString());
          builder.setLength(0);
          start = i;
          builder.append(c);
        }
        else if (c == '}') {
          builder.append(c);
          // The placeholder text collected so far is discarded, and the next literal starts after
          // the closing brace.
          builder.setLength(0);
          start = i + 1;
        }
        else {
          builder.append(c);
        }
        
        i++;
      }
      // Text left after the last placeholder is kept as a literal. A trailing unclosed "{..."
      // fragment is not.
      if (builder.length() > 0 && builder.charAt(0) != '{') {
        list.add(builder.toString());
      }
    }
    
    return list;
  }
  
  /**
   * Builds a new quantizer from the original, using the edited fields, a regenerated format and
   * the sort taken in setup.
   */
  public IDateFieldQuantizer getAggregator() {
    return originalQuantizer.createCopy(createFormat(), fields, sort);
  }
  
  /**
   * Writes placeholders numbered by field position, joined by the stored separators. For example,
   * fields [Year, Month2d] with separators ["/"] give "{0}/{1}".
   */
  private String createFormat() {
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < fields.size(); i++) {
      if (i > 0) {
        builder.append(separators.get(i-1));
      }
      builder.append('{');
      builder.append(Integer.toString(i));
      builder.append('}');
    }
    return builder.toString();
  }

  public boolean isValidSetup() {
    return !fields.isEmpty();
  }

  /**
   * Binds one field dropdown to one fixed position in fields. Rebuild creates new sources whenever
   * the list length changes.
   */
  private class FieldSource implements DropdownLabel.DropdownSource<DateTimeField> {

    private int index;

    FieldSource(int index) {
      this.index = index;
    }

    @Override
    public DateTimeField getValue() {
      return fields.get(index);
    }

    @Override
    public List<DateTimeField> getValues() {
        // The choices come from the original quantizer for this aggregation field, so setup must
        // already have run.
        return originalQuantizer.getAvailableDateFields(field) ;
    }

    /**
     * Replacing the field at this position also selects it, so the highlight and preview follow
     * the edit.
     */
    @Override
    public void setValue(DateTimeField field) {
      fields.set(index, field);
      selectedFieldIndex = index;
      update();
    }
    
  }
  
  /**
   * Binds one separator dropdown to a fixed gap index. All gaps offer the same sSeparators
   * choices.
   */
  private class SeparatorSource implements DropdownLabel.DropdownSource<String>{
    
    private int index;
    
    SeparatorSource(int index) {
      this.index = index;
    }
    
    @Override
    public String getValue() {
      return separators.get(index);
    }
    
    @Override
    public List<String> getValues() {
      return Arrays.asList(sSeparators);
    }
    
    @Override
    public void setValue(String value) {
      separators.set(index, value);
      // Changing a separator clears the field selection, so no field stays highlighted and the
      // remove button is disabled.
      selectedFieldIndex = -1;
      update();
    }
  };

}
