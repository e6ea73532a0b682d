/*
 * Builds the dialog panel for adding or editing a custom SQL field. It has a name box with an
 * error indicator, a list of the table's fields, an SQL editor with highlighting and paren
 * matching, and Insert, Verify, OK and Cancel buttons. All data access goes through the Client
 * callback, which supplies the table, the fields and the original values, validates SQL and
 * commits the field. The name lives in fieldName and the SQL in the editor, and each button's
 * updateAction reads these to decide whether it is enabled. Verify and OK run their client calls
 * as async tasks, and OK commits inside a named model operation before closing the window.
 */
package com.sytalin.aggregation.ui.iapi.sql;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.api.preferences.FontDefaults;
import com.subx.general.data.core.api.IField;
import com.subx.general.ui.api.actions.swing.AbstractSimpleUpdater;
import com.subx.general.ui.api.actions.swing.AbstractSubxAction;
import com.subx.general.ui.api.actions.swing.SimpleAction;
import com.subx.general.ui.api.async.AsyncUtilities;
import com.subx.general.ui.api.async.IAsyncTask;
import com.subx.general.ui.api.async.VoidAsyncTask;
import com.subx.general.ui.api.swing.SOptionPane;
import com.subx.general.ui.api.widgets.IWidget;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.iapi.MigLayoutConstants;
import com.subx.general.ui.iapi.UIUtilities;
import com.subx.general.ui.iapi.actions.AbstractWidgetAction;
import com.subx.general.ui.iapi.editors.ParenMatcher;
import com.subx.general.ui.iapi.swing.ErrorIndicator;
import com.subx.general.ui.iapi.widgets.Button;
import com.subx.general.ui.iapi.widgets.MigButtonPanel;
import com.subx.general.ui.iapi.widgets.RichTextArea;
import com.subx.general.ui.iapi.widgets.SingleListWidget;
import com.subx.general.ui.iapi.widgets.TextField;
import com.subx.jdbc.core.iapi.SQLUtilities;
import com.subx.jdbc.ui.iapi.sql.SQLHighlighter;

import java.awt.Dimension;
import java.awt.Window;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Panel class used for the frame in which a custom SQL field is defined.  The panel
 * manages the UI, but not the work to be performed by the ok button.  The callback
 * interface is used for accessing the source table and original field/SQL expression
 * for editing, and for performing operations.
 */
public class CustomSQLPanel extends UpdatablePanel {

    private RichTextArea sqlArea;
    /**
     * Lists the client's available fields, and the Insert button reads its selection.
     */
    private SingleListWidget<IAggregationField> fieldList;

    /**
     * The name currently typed in the name box. It is seeded from the client's original name at
     * the end of the constructor and is read by the error indicator and the OK action.
     */
    private String fieldName;
    
    /**
     * Set once in the constructor, and the inner actions reach it through CustomSQLPanel.this.
     */
    protected Client client;
    /**
     * True when editing an existing field, and it picks the progress and undo labels that OK uses.
     */
    boolean forEdit = false;
    
    /**
     * Callback that supplies all data to the panel. validateSQL and setCustomSQLField are treated
     * by Verify and OK as returning null on success and an error message otherwise.
     */
    public interface Client {
        public String validateSQL(String sql);

        public String setCustomSQLField(String name, String sqlString);

        public String getOriginalFieldName();

        public String getOriginalSQLString();
        
        public IAggregationTable getTable();

        public boolean isUseStrictNaming();

        public List<? extends IAggregationField> getAvailableFields();
    }
    
    /**
     * Constructor including boolean indicator of whether this was called for editing or adding a field.
     */
    public CustomSQLPanel(QModelDocumentFrame modelFrame, Client client, boolean edit) {
        this.client = client;
        forEdit = edit;
        
        // The first column is set not to grow, so the field list keeps its width while the SQL
        // column takes the spare space.
        setLayout(new MigLayout(MigLayoutConstants.extendContentPaneConstraints("gapx 10"), "[grow 0][]")); //$NON-NLS-1$ //$NON-NLS-2$
        
        // instruction text
        add(new JLabel(Messages.getString("CustomSQLPanel_Instructions")), "spanx, wrap"); //$NON-NLS-1$ //$NON-NLS-2$
        
        // Name field
        add(new JLabel(Messages.getString("CustomSQLPanel_NameLabel")), "split, spanx"); //$NON-NLS-1$ //$NON-NLS-2$
        // Typing stores the text in fieldName, and on refresh the box is reset from fieldName.
        // This is how the original name loaded at the end of the constructor shows up in the box.
        TextField<String> nameField = new TextField<String>(new AbstractWidgetAction<String>() {
            
            @Override
            protected void performAction(IWidget<String> source) {
                fieldName = source.getValue();
            }
            
            @Override
            protected void updateAction() {
                super.updateAction();
                setCurrentValue(fieldName);
            }
            
        }, true);
        add(nameField, "pushx, growx"); //$NON-NLS-1$
        add(new ErrorIndicator(new AbstractSimpleUpdater<String>() {
            @Override
            public String getValue() {
                // Returns the first problem message for the indicator, or null when the name is
                // acceptable. The SQL-name check applies only under strict naming.
                if (fieldName == null || fieldName.isEmpty()) {
                    return Messages.getString("CustomSQLPanel_EmptyNameMsg"); //$NON-NLS-1$
                } else if (CustomSQLPanel.this.client.isUseStrictNaming() && 
                        !SQLUtilities.isValidNameInSQL(fieldName, false)) {
                    return Messages.getString("CustomSQLPanel_InvalidSqlNameMsg"); //$NON-NLS-1$
                }
                return null;
            }
        }), "wrap"); //$NON-NLS-1$
        
        // label for list
        add(new JLabel(MessageFormat.format(Messages.getString("CustomSQLPanel_FieldListLabelPattern"), client.getTable().getLabel()))); //$NON-NLS-1$

        // label for sqlArea
        add(new JLabel(Messages.getString("CustomSQLPanel_SQLLabel")), "wrap"); //$NON-NLS-1$ //$NON-NLS-2$
        
        // field list
        AbstractWidgetAction<IAggregationField> listAction = new AbstractWidgetAction<IAggregationField>() {
            @Override
            protected void performAction(IWidget<IAggregationField> source) {
                // Nothing happens on a single click.
            }
        };
        
        // Double-click inserts into the sql area
        AbstractWidgetAction<IAggregationField> doubleClickAction = new AbstractWidgetAction<IAggregationField>() {
            @Override
            protected void performAction(IWidget<IAggregationField> source) {
                // Double-click inserts the field's name rather than its label, just as Insert
                // does.
                String name = source.getValue().getName();
                insertText(name);
            }
        };
        // The list's options come from this action, filled with the client's available fields.
        listAction.setCurrentOptions(client.getAvailableFields());
        
        // Rows show each field's label, while insertion uses the field's name.
        fieldList = new SingleListWidget<>(listAction, false, IField::getLabel);
        fieldList.setDoubleClickAction(doubleClickAction);
        add(new JScrollPane(fieldList), "pushy, growy, growx"); //$NON-NLS-1$
        
        // Sql expression area
        AbstractWidgetAction<String> action = new AbstractWidgetAction<String>() {
            @Override
            protected void performAction(IWidget<String> widget) {
                // Each edit of the SQL text refreshes the panel, so Verify and OK re-evaluate
                // whether they are enabled.
                update();
            }
        };
        sqlArea = createSQLArea(action);
        // Starts empty, and the client's original SQL is set only after the buttons exist, near
        // the end of the constructor.
        sqlArea.setText(""); //$NON-NLS-1$
        add(new JScrollPane(sqlArea), "push, grow, wrap"); //$NON-NLS-1$
       
        // Insert button - inserts the currently selected field in the list editor text portion
        add(new Button(new AbstractWidgetAction<Void>(Messages.getString("CustomSQLPanel_InsertLabel")) { //$NON-NLS-1$
            @Override
            protected void init() {
                super.init();
                setToolTipText(Messages.getString("CustomSQLPanel_InsertTooltip")); //$NON-NLS-1$
            }

            @Override
            protected void updateAction() {
                // Enabled only while a list row is selected, since a selected index of -1 means
                // nothing is selected.
                setEnabled(fieldList.getSelectedIndex() >= 0);
            }
            
            @Override
            protected void performAction(IWidget<Void> source) {
                IAggregationField field = fieldList.getSelectedValue();
                if (field != null) {
                    insertText(field.getName());
                }
            }
        }), "growx 0"); //$NON-NLS-1$
      
        // Verify button - checks the sql expression (logically, anyway)
        add(new Button(new AbstractWidgetAction<Void>(Messages.getString("CustomSQLPanel_VerifyLabel")) { //$NON-NLS-1$
            @Override
            protected void init() {
                super.init();
                setToolTipText(Messages.getString("CustomSQLPanel_VerifyTooltip")); //$NON-NLS-1$
            }
            
            @Override
            protected void updateAction() {
                // Verify needs non-empty SQL, and text made only of whitespace still counts as
                // non-empty.
                setEnabled(sqlArea.getText().length() > 0);
            }
            
            @Override
            protected void performAction(IWidget<Void> source) {
                // Runs validation as a background task, showing a progress message on this panel.
                AsyncUtilities.run(CustomSQLPanel.this, Messages.getString("CustomSQLPanel_VerifyProgressMsg"), new IAsyncTask<String>() { //$NON-NLS-1$
                    
                    @Override
                    public boolean isCancelable() {
                        // Cancel is offered only if the table's source supports it.
                        return CustomSQLPanel.this.client.getTable().getSource().isCancelable();
                    }
                    
                    @Override
                    public String run() throws Exception {
                        // Runs inside the async task. A null result means the SQL is valid, and
                        // any other string is the error text.
                        return CustomSQLPanel.this.client.validateSQL(sqlArea.getText());
                    }
                    
                    @Override
                    public void success(final String value) {
                        // The result dialog is shown on the event thread.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                final String title = Messages.getString("CustomSQLPanel_VerifyDialogTitle"); //$NON-NLS-1$
                                if (value == null) {
                                    SOptionPane.showMessageDialog(CustomSQLPanel.this, Messages.getString("CustomSQLPanel_VerifyValid"), title, JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$
                                } else {
                                    JTextArea errorArea = UIUtilities.createNonInteractiveTextArea(value);

                                    final JPanel errorPanel = new JPanel(new MigLayout("insets 0"));
                                    // The error text sits in a fixed 375 by 250 scroll area with
                                    // no horizontal bar, so long messages scroll vertically
                                    // instead of setting the dialog's size.
                                    errorPanel.add(new JScrollPane(errorArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), "push, grow, width 375!, height 250!");
                                    SOptionPane.showMessageDialog(CustomSQLPanel.this, errorPanel, title, JOptionPane.ERROR_MESSAGE);
                                }
                            }
                        });
                    }
                });
            }
        }), "growx 0,wrap"); //$NON-NLS-1$
        
        // ok and cancel buttons - ok commits to the engine, cancel just closes the window.
        AbstractWidgetAction<Void> okAction = new AbstractWidgetAction<Void>(Messages.getString("CustomSQLPanel_OKButton")) { //$NON-NLS-1$
            @Override
            protected void performAction(IWidget<Void> source) {
                // Name and SQL are read on the event thread before the task starts, so the
                // background commit uses the values shown when OK was pressed.
                final String sql = getSQL();
                final String name = getFieldName();
                // The progress label depends on forEdit, so it names either an edit or an add.
                AsyncUtilities.run(CustomSQLPanel.this, forEdit? Messages.getString("CustomSQLPanel_EditProgressLabel"): Messages.getString("CustomSQLPanel_AddLabel"), new VoidAsyncTask() { //$NON-NLS-1$ //$NON-NLS-2$
                    @Override
                    public void execute() throws Exception {
                        // The commit runs inside a model operation named with the add or edit undo
                        // label. An error string from the client is turned into a RuntimeException
                        // so that the operation fails.
                        modelFrame.perform(
                                forEdit?Messages.getString("CustomSQLPanel_EditUndoName"):
                                Messages.getString("CustomSQLPanel_UndoName"), (VoidOperation) () -> { //$NON-NLS-1$
                            String error = CustomSQLPanel.this.client.setCustomSQLField(name, sql);
                            if (error != null) {
                                throw new RuntimeException(error);
                            }
                        });
                    }
                    
                    // Closes whichever window holds the panel once the commit succeeds.
                    @Override
                    public void success() {
                        ((Window) SwingUtilities.getAncestorOfClass(Window.class, CustomSQLPanel.this)).dispose();
                    }
                    
                    // The message shown comes from the exception's cause, not from the exception
                    // itself.
                    @Override
                    public void exception(Exception t) throws Exception {
                        SOptionPane.showMessageDialog(CustomSQLPanel.this,
                                Messages.getString("CustomSQLPanel_ProblemMessage") + t.getCause().getLocalizedMessage(), Messages.getString("CustomSQLPanel_ProblemTitle"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    
                    @Override
                    public boolean isCancelable() {
                        return CustomSQLPanel.this.client.getTable().getSource().isCancelable();
                    }
                });
            }
            
            @Override
            protected void updateAction() {
                // OK needs non-empty SQL and a non-empty name, and under strict naming the name
                // must also be valid in SQL, which are the same rules the error indicator reports.
                setEnabled(getSQL().length() > 0 && getFieldName() != null && getFieldName().length() > 0 &&
                        (!CustomSQLPanel.this.client.isUseStrictNaming() || 
                                SQLUtilities.isValidNameInSQL(getFieldName(), false)));
            }
        };
        // Cancel only closes the enclosing window and commits nothing.
        SimpleAction cancelAction = new SimpleAction(Messages.getString("CustomSQLPanel_CancelButton"), () -> {
            ((Window) SwingUtilities.getAncestorOfClass(Window.class, CustomSQLPanel.this)).dispose();
        });

        AbstractSubxAction[] actionArr = new AbstractSubxAction[] { okAction, cancelAction };
        add(new MigButtonPanel.HorizontalButtonPanel(actionArr, 0, false, "ok, cancel"), "alignx right, aligny bottom, spanx, pushx, growx, pushy 1, gaptop 10"); //$NON-NLS-1$ //$NON-NLS-2$
        
        // Original values are loaded last, so the first update() fills the name box from fieldName
        // and sets the button states with every widget already in place.
        fieldName = client.getOriginalFieldName();
        sqlArea.setText(client.getOriginalSQLString());
        update();
    }

    /**
     * Utility method to insert the text of the selected field into the sql expression text area
     */
    protected void insertText(String name) {
        // Replaces any selected SQL text with the name, or inserts it at the caret when nothing is
        // selected, and then returns focus to the editor.
        sqlArea.replaceSelection(name);
        sqlArea.requestFocus();
    }

    /**
     * Method to create and initialize the sql expression area in a consistent way.
     */
    protected RichTextArea createSQLArea(AbstractWidgetAction<String> sqlAction) {
        RichTextArea area = new RichTextArea(sqlAction, true) {
            @Override
            public Dimension getPreferredSize() {
                // Grows the preferred size to at least the parent's current size so the editor
                // fills its scroll viewport, while larger content keeps its own size.
                Dimension d = super.getPreferredSize();
                if (getParent() != null) {
                    Dimension p = getParent().getSize();
                    d.width = Math.max(d.width, p.width);
                    d.height = Math.max(d.height, p.height);
                }
                return d;
            }
            
            @Override
            public boolean getScrollableTracksViewportWidth() {
                // Because the viewport width is not tracked, long lines extend past the view and
                // scroll horizontally instead of being squeezed to fit.
                return false;
            }
        };
        area.setFont(FontDefaults.getDefaultCodeFont());
        SQLHighlighter.setup(area);
        // Constructed only for its effect on the area, and no reference to it is kept.
        new ParenMatcher(area);
        return area;
    }

    /**
     * Get the name/ original name of the field being added/ edited.
     * @return name of field
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * Get the Expression or SQL code that defines the field expression.
     */
    public String getSQL() {
        return sqlArea.getText();
    }
}
