/*
 * Runs a two-step drill-down dialog: a field selector, then a preview of the query those fields
 * produce, from which the user can build a matrix or register a new data source in the model. Both
 * steps share one DrilldownState: runQuery stores the row quantization, the summarized fields and
 * the built qualifier in it, and the preview table reads its columns from those stored data
 * fields. createQualifier ANDs the state's own qualifier with one term per quantized category, so
 * the preview, the matrix and the data source are all filtered to the items chosen in those
 * categories. Swapping panels updates currentPanel, which the button actions read to decide what
 * is enabled.
 */
package com.sytalin.aggregation.ui.internal;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.IDateFieldQuantizer;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.IQueryResults;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.ResultField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.XTwoDimensionalDataAggregatedDataSource;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.core.api.qualifier.AggregationQualifierComparators;
import com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XLogicalQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XQualifierExpression;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.iapi.drilldown.XDrillDownTwoDimensionalDataSource;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.iapi.QInternalItem;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.subx.general.core.api.OperationCanceledException;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.api.progress.IProgressManager;
import com.subx.general.core.api.progress.ThreadProgressManager;
import com.subx.general.core.iapi.SoftException;
import com.subx.general.core.iapi.util.ExceptionUtilities;
import com.subx.general.data.core.api.qualifier.LogicalOperator;
import com.subx.general.ui.api.actions.swing.AbstractSimpleAction;
import com.subx.general.ui.api.actions.swing.AbstractSimpleUpdater;
import com.subx.general.ui.api.async.AsyncUtilities;
import com.subx.general.ui.api.async.IAsyncTask;
import com.subx.general.ui.api.async.VoidAsyncTask;
import com.subx.general.ui.api.swing.SOptionPane;
import com.subx.general.ui.api.widgets.DialogState;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.iapi.MigLayoutConstants;
import com.subx.general.ui.iapi.UIUtilities;
import com.subx.general.ui.iapi.dialogs.SubxDialog;
import com.subx.general.ui.iapi.dialogs.SubxOptionPane;
import com.subx.general.ui.iapi.widgets.Label;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * Shows two panels: one to select which fields to include in the drilldown and one to show a preview of the drilldown
 */
public class DrillDownPane extends UpdatablePanel {
	private static final String PANEL_CONSTRAINT = "push, grow";

	/**
	 * Both panels hold the selected fields or preview; previewPanel stays null until the first
	 * successful Next and is then reused, while currentPanel records which of the two is showing.
	 */
	FieldSelectorPanel selectorPanel;
	PreviewPanel previewPanel;
	Component currentPanel;
	DrilldownState queryState;
	IAggregationTable table;
	QModelDocumentFrame modelFrame;
	/**
	 * Assigned by showDrillDownPane after construction; the Next success handler packs it, so the
	 * pane expects to be hosted through that method.
	 */
	SubxDialog dialog;

	public static void showDrillDownPane(final QModelDocumentFrame modelFrame, final DrilldownState state, final List<IAggregationField> selectedFields) {
		SubxDialog dialog = SubxDialog.createDialog(modelFrame.getFrame(), Messages.getString("DrillDownPane_DialogTitle"), true); //$NON-NLS-1$
		dialog.setDialogState(new DialogState(null));

		DrillDownPane pane = new DrillDownPane(modelFrame, selectedFields, state);
		pane.dialog = dialog;
		dialog.setContentPane(pane);
		dialog.pack();
		dialog.centerToOwner();
		// Keeps the packed width as the minimum while allowing the height to shrink to 200.
		dialog.setMinimumSize(new Dimension(dialog.getWidth(), 200));

		dialog.setVisible(true);
	}

	public DrillDownPane(final QModelDocumentFrame modelFrame, final List<IAggregationField> selectedFields, final DrilldownState state) {
		// One component per row, so the active panel sits above the button row.
		super(new MigLayout(MigLayoutConstants.extendContentPaneConstraints("wrap 1"))); //$NON-NLS-1$
		this.modelFrame = modelFrame;

		this.queryState = state;
		this.table = state.getTable();
		selectorPanel = new FieldSelectorPanel(table, selectedFields);
		// Registers this pane with the selector so selection changes re-run update and re-evaluate
		// which buttons are enabled.
		selectorPanel.addUpdatable(this);

		add(selectorPanel, PANEL_CONSTRAINT);
		currentPanel = selectorPanel;

		{
			JPanel buttonPanel = new JPanel(new MigLayout("insets 0")); //$NON-NLS-1$

			// Back
			{
				JButton button = new JButton(new AbstractSimpleAction(Messages.getString("DrillDownPane_BackButtonLabel")) { //$NON-NLS-1$
					@Override
					protected boolean getIsEnabled() {
						// Back is only available while the preview is shown.
						return getCurrentPanel() == previewPanel;
					}

					@Override
					protected void perform() {
						// The panel is re-inserted at index 0 so it stays above the button row in
						// the one-column layout.
						if (getCurrentPanel() == previewPanel) {
							remove(previewPanel);
							add(selectorPanel, PANEL_CONSTRAINT, 0);
							currentPanel = selectorPanel;
							revalidate();
							repaint();
						}
					}
				});
				buttonPanel.add(button, "tag back"); //$NON-NLS-1$
			}

			// Next
			{
				JButton button = new JButton(new AbstractSimpleAction(Messages.getString("DrillDownPane_NextButtonLabel")) { //$NON-NLS-1$
					@Override
					protected boolean getIsEnabled() {
						// Next needs the selector to be showing and at least one field selected.
						return getCurrentPanel() == selectorPanel && hasSelectedFields();
					}

					@Override
					protected void perform() {
						// runQuery runs as the task; on success the preview replaces the selector,
						// and on failure the root cause's message is shown and the buttons are
						// refreshed.
						AsyncUtilities.run(DrillDownPane.this, Messages.getString("DrillDownPane_ProgressTitle"), new IAsyncTask<IQueryResults<ResultField>>() { //$NON-NLS-1$
							@Override
							public IQueryResults<ResultField> run() throws Exception {
								return runQuery();
							}

							@Override
							public void exception(final Exception t) throws Exception {
								Throwable cause = ExceptionUtilities.getRootCause(t);
								SoftException.raise(getClass(), t);
								SubxOptionPane.showWrappedMessageDialog(DrillDownPane.this, MessageFormat.format(Messages.getString("DrillDownPane_ErrorMsg"), //$NON-NLS-1$
										cause.getMessage()), Messages.getString("DrillDownPane_ErrorTitle"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
								update();
							}

							@Override
							public void success(final IQueryResults<ResultField> value) {
								// The first result builds the panel; later results go through
								// setPreviewData, which disposes the previous results before
								// taking the new ones.
								if (previewPanel == null) {
									previewPanel = new PreviewPanel(value);
									previewPanel.addUpdatable(DrillDownPane.this);
								} else {
									previewPanel.setPreviewData(value);
								}

								// Mirrors the Back action: the preview goes to index 0 so the
								// button row stays last.
								remove(selectorPanel);
								add(previewPanel, PANEL_CONSTRAINT, 0);
								currentPanel = previewPanel;
								revalidate();
								repaint();

								dialog.pack();
								dialog.pack();
								update();
							}
						});
					}

				});
				buttonPanel.add(button, "tag next"); //$NON-NLS-1$
			}

			// Create
			{
				JButton button = new JButton(new AbstractSimpleAction(Messages.getString("DrillDownPane_CreateButtonLabel")) { //$NON-NLS-1$
					@Override
					protected boolean getIsEnabled() {
						// Create stays disabled when any quantized category of the state uses a
						// date quantizer, even with fields selected.
						return hasSelectedFields() && !hasDisallowedQuantizers();
					}

					@Override
					protected void perform() {
						// On success the dialog window is hidden and disposed; on failure it stays
						// open and the throwable's message is shown.
						AsyncUtilities.run(DrillDownPane.this, Messages.getString("DrillDownPane_CreateProgressTitle"), VoidAsyncTask.create(DrillDownPane.this::createMatrix, () -> { //$NON-NLS-1$
							Window window = SwingUtilities.getWindowAncestor(DrillDownPane.this);
							window.setVisible(false);
							window.dispose();
						}).handle(t -> {
							SubxOptionPane.showWrappedMessageDialog(DrillDownPane.this, MessageFormat.format(Messages.getString("DrillDownPane_QueryFailedMsg"), //$NON-NLS-1$
									t.getMessage()), Messages.getString("DrillDownPane_QueryFailedTitle"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
						}));
					}
				});
				button.setToolTipText(Messages.getString("DrillDownPane_CreateButtonTooltip")); //$NON-NLS-1$
				buttonPanel.add(button, "tag finished"); //$NON-NLS-1$
			}

			// Create Data Source
			{
				JButton button = new JButton(new AbstractSimpleAction(Messages.getString("DrillDownPane_CreateDataSourceButtonLabel")) { //$NON-NLS-1$
					@Override
					protected boolean getIsEnabled() {
						// Unlike Create, this only requires a selection and does not check
						// hasDisallowedQuantizers.
						return hasSelectedFields();
					}

					@Override
					protected void perform() {
						String name = SOptionPane.showInputDialog(DrillDownPane.this, Messages.getString("DrillDownPane_InputDialogMsg"), Messages.getString("DrillDownPane_InputDialogTitle"), JOptionPane.QUESTION_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
						// Only a non-blank name starts the task; a null or whitespace-only entry
						// does nothing.
						if (name != null && name.trim().length() > 0) {
							AsyncUtilities.run(DrillDownPane.this, Messages.getString("DrillDownPane_CreateDataSourceProgressMsg"), VoidAsyncTask.create(() -> DrillDownPane.this.createDataSource(name), () -> { //$NON-NLS-1$
								Window window = SwingUtilities.getWindowAncestor(DrillDownPane.this);
								window.setVisible(false);
								window.dispose();
							}).handle(t -> {
								SubxOptionPane.showWrappedMessageDialog(DrillDownPane.this, MessageFormat.format(Messages.getString("DrillDownPane_QueryFailedMsg"), //$NON-NLS-1$
										t.getMessage()), Messages.getString("DrillDownPane_QueryFailedTitle"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
								throw new OperationCanceledException();
							}));
						}
					}
				});
				button.setToolTipText(Messages.getString("DrillDownPane_CreateDataSourceButtonTooltip")); //$NON-NLS-1$
				buttonPanel.add(button, "tag finished"); //$NON-NLS-1$
			}

			// Close
			{
				JButton button = new JButton(new AbstractSimpleAction(Messages.getString("DrillDownPane_CloseButtonLabel")) { //$NON-NLS-1$
					@Override
					protected void perform() {
						// Closes without creating anything; the preview's results are not disposed
						// here.
						Window window = SwingUtilities.getWindowAncestor(DrillDownPane.this);
						window.setVisible(false);
						window.dispose();
					}
				});
				button.setToolTipText(Messages.getString("DrillDownPane_CloseButtonTooltip")); //$NON-NLS-1$
				buttonPanel.add(button, "tag cancel"); //$NON-NLS-1$
			}

			add(buttonPanel, "alignx right, aligny bottom, spanx, pushx, growx, pushy 1, gaptop 10"); //$NON-NLS-1$
		}

		// Sets the initial enabled state: with the selector showing, Back is off and the rest
		// follow the selection.
		update();
	}

	/**
	 * Determine if any of the quantized categories are using date quantizers -- not allowed in drilldowns
	 */
	private boolean hasDisallowedQuantizers() {
		// Maps each quantized category to its field's quantizer; a single date quantizer among
		// them is enough to return true.
		return queryState.quantizedCategories.stream().map(qc -> queryState.getQuantizedField(qc).getQuantizer()).anyMatch(IDateFieldQuantizer.class::isInstance);
	}

	protected IQueryResults<ResultField> runQuery() {
		IProgressManager consumer = ThreadProgressManager.getCurrent();
		consumer.update(Messages.getString("DrillDownPane_FetchMsg")); //$NON-NLS-1$
		// A negative value is passed as progress while the fetch runs, since no fraction is known.
		consumer.update(-1.0);

		// The query is quantized only by the table's row field, using a fresh instance of its
		// default quantizer.
		List<QuantizedField> quantizedFields = Collections.singletonList(new QuantizedField(table.getRowField(), (IQuantizer)table.getRowField()
				.getDefaultQuantizer().create()));

		List<IAggregationField> fields = selectorPanel.getSelectedFields();
		List<SummarizedField> summarizedFields = new ArrayList<>();
		for (IAggregationField field : fields) {
			// Fields without a default summarizer are skipped, so they get no column in the
			// results or the preview.
			if (field.getDefaultSummarizer() != null) {
				summarizedFields.add(new SummarizedField(field, (ISummarizer)field.getDefaultSummarizer().create()));
			}
		}

		// Stored in the state before querying; the preview's TableModel reads its column count,
		// names and classes from getDataFields.
		queryState.setQuantizedFields(quantizedFields);
		queryState.setDataFields(summarizedFields);
		queryState.setCalculatedQualifier(createQualifier());

		return table.getSource().query(quantizedFields, summarizedFields, queryState.getCalculatedQualifier());
	}

	/**
	 * Returns without effect when there is no frame, table, row field or selection; otherwise
	 * builds the matrix inside one operation performed by the model frame.
	 */
	protected void createMatrix() {
		if (modelFrame == null || table == null || table.getRowField() == null)
			return;

		final List<IAggregationField> fields = selectorPanel.getSelectedFields();

		if (fields.isEmpty()) {
			return;
		}

		modelFrame.perform(Messages.getString("DrillDownPane_UndoLabel"), new VoidOperation() { //$NON-NLS-1$
			@Override
			public void execute() {
				// Calculation is stopped while the matrix is built and restarted as the last step.
				modelFrame.getModel().stopCalculation();

				QMatrix matrix = modelFrame.getModel().createMatrix();
				// Removes the first two categories of the new matrix; after the first removal the
				// second one shifts to index 0.
				matrix.removeCategory(matrix.getCategoryAt(0));
				matrix.removeCategory(matrix.getCategoryAt(0));

				QAggregationMatrix aggMatrix = matrix.getInterface(QAggregationMatrix.class);
				// Auto update is off while source, data items and qualifier are set, then turned
				// back on once the matrix is complete.
				aggMatrix.setAutoUpdate(false);
				aggMatrix.setDataSource(table.getSource());
				aggMatrix.setAutoIncludeAllRows(true);

				IAggregationField rowField = table.getRowField();
				// The row field is dropped by identity comparison, along with fields that have no
				// default summarizer.
				List<SummarizedField> summarizedFields = fields.stream().filter(field -> field != rowField && field.getDefaultSummarizer() != null)
						.map(field -> new SummarizedField(field, (ISummarizer)field.getDefaultSummarizer().create())).collect(Collectors.toList());

				// With only the row field selected, no data item category is created.
				if (!summarizedFields.isEmpty()) {
					aggMatrix.createDataItemCategory(summarizedFields);
				}

				aggMatrix.setQualifier(createQualifier());

				aggMatrix.setAutoUpdate(true);
				modelFrame.getModel().startCalculation();
			}
		});
	}

	/**
	 * Builds the same row quantization and summaries as runQuery, but from the current selection
	 * rather than the stored state, and wraps them in a two-dimensional data source labelled with
	 * the given name.
	 */
	protected void createDataSource(final String name) {
		List<QuantizedField> quantizedFields = Collections.singletonList(new QuantizedField(table.getRowField(), (IQuantizer)table.getRowField()
				.getDefaultQuantizer().create()));

		List<IAggregationField> fields = selectorPanel.getSelectedFields();
		List<SummarizedField> summarizedFields = new ArrayList<>();
		for (IAggregationField field : fields) {
			if (field.getDefaultSummarizer() != null) {
				summarizedFields.add(new SummarizedField(field, (ISummarizer)field.getDefaultSummarizer().create()));
			}
		}

		XDrillDownTwoDimensionalDataSource ds = XDrillDownTwoDimensionalDataSource.cFactory.create(table, createQualifier(), quantizedFields,
				summarizedFields);
		final XTwoDimensionalDataAggregatedDataSource ads = XTwoDimensionalDataAggregatedDataSource.cFactory.create(ds);
		ads.setLabel(name);
		// Registration with the model's data source manager happens inside the performed
		// operation, under its own label.
		modelFrame.perform(Messages.getString("DrillDownPane_CreateDataSourceUndoName"), new VoidOperation() { //$NON-NLS-1$
			@Override
			public void execute() {
				// Touch the table's fields before registering the data source
				ads.getTable().getAvailableFields();
				XAggregatedDataSourceManager.cFactory.getManager(modelFrame.getModel()).addDataSource(ads);
			}
		});
	}

	/**
	 * Combines the state's qualifier with one term per quantized category and simplifies the
	 * result: for example, no original qualifier and one category with value 3 returns just the
	 * EQUALS term, while an original qualifier plus that term returns the AND.
	 */
	protected XQualifierTerm createQualifier() {
		final XQualifierTerm originalTerm = queryState.getQualifier();
		XLogicalQualifierTerm and = XLogicalQualifierTerm.cFactory.create();
		and.setOperator(LogicalOperator.AND);
		if (originalTerm != null) {
			and.addTerm(originalTerm);
		}

		for (QQuantizedCategory qc : queryState.getQuantizedCategories()) {
			// The item selected in each category supplies the value the drill-down is filtered to.
			QInternalItem item = queryState.getQuantizedItems().get(qc);
			QuantizedField qf = queryState.getQuantizedField(qc);
			Object value = qc.getQuantizedItemValue(item);
			// A null value adds no term, so that category does not restrict the query.
			if (value != null) {
				if (!value.equals(QQuantizedCategory.cNullItemMarkerValue)) {
					// The comparison uses the category's quantizer, so the field is compared by
					// its quantized value rather than its raw value.
					XComparatorQualifierTerm term = XComparatorQualifierTerm.cFactory.create(qf.getField(), qf.getQuantizer());
					term.setComparator(AggregationQualifierComparators.EQUALS);
					term.setArgument(1, XQualifierExpression.Value.cFactory.create(value));
					and.addTerm(term);
				} else {
					// The null-item marker becomes an IS_NULL test on the field, with no argument.
					XComparatorQualifierTerm term = XComparatorQualifierTerm.cFactory.create(qf.getField());
					term.setComparator(AggregationQualifierComparators.IS_NULL);
					and.addTerm(term);
				}
			}
		}
		// Returns null when there is neither an original qualifier nor any category term.
		if (and.getTerms().isEmpty()) {
			return null;
		} else if (and.getTerms().size() == 1) {
			return and.getTerms().get(0);
		} else {
			return and;
		}
	}

	private Component getCurrentPanel() {
		return currentPanel;
	}

	protected boolean hasSelectedFields() {
		return !selectorPanel.getSelectedFields().isEmpty();
	}

	/**
	 * Shows the preview results in a read-only table plus a label giving shown and total row
	 * counts.
	 */
	private class PreviewPanel extends UpdatablePanel {
		IQueryResults<ResultField> results;
		JTable previewTable;
		/**
		 * While true, the table shows at most 50 rows even when the results hold more.
		 */
		private boolean onlyFirst50 = true;
		/**
		 * Total rows in the current results, counted once in setPreviewData.
		 */
		private int actualCount;

		public PreviewPanel(final IQueryResults<ResultField> data) {
			// The first row, the message text area, is set not to shrink.
			super(new MigLayout(MigLayoutConstants.extendZeroInsetConstraints("wrap 1"), "", "[shrink 0][][]")); //$NON-NLS-1$ //$NON-NLS-2$ 

			JTextArea area = UIUtilities.createNonInteractiveTextArea(this, Messages.getString("DrillDownPane_PreviewMsg")); //$NON-NLS-1$
			add(area, "growx"); //$NON-NLS-1$

			previewTable = new JTable();
			previewTable.setEnabled(false);
			// Columns keep their preferred widths and the scroll pane provides horizontal
			// scrolling instead.
			previewTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			JScrollPane scrollPane = new JScrollPane(previewTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			add(scrollPane, "push, grow"); //$NON-NLS-1$

			// Row Count
			Label label = new Label("", new AbstractSimpleUpdater<String>() { //$NON-NLS-1$
				@Override
				public String getValue() {
					// Passes the displayed row count as argument 0 and the full result count as
					// argument 1.
					int rowCount = previewTable.getRowCount();
					return MessageFormat.format(Messages.getString("DrillDownPane_DisplayMsgPattern"), rowCount, actualCount); //$NON-NLS-1$
				}
			});
			add(label);

			setPreviewData(data);
		}

		/**
		 * Disposes any previous results, counts the new rows with one full pass, then rewinds so
		 * the table model can read from the first row again.
		 */
		public void setPreviewData(final IQueryResults<ResultField> data) {
			if (results != null) {
				results.dispose();
			}

			this.results = data;
			results.rewind();

			int row = 0;
			while (results.nextRow()) {
				row = row + 1;
			}
			results.rewind();

			this.actualCount = row;

			// A new model starts with an empty row cache, so no rows from earlier results are
			// kept.
			previewTable.setModel(new TableModel());

			update();
		}

		private class TableModel extends AbstractTableModel {
			List<Object[]> values = new ArrayList<>();

			@Override
			public Class<?> getColumnClass(final int columnIndex) {
				// Column i maps to the i-th summarized field; numeric fields report Number so the
				// table uses its number renderer, dates use Object, everything else String.
				SummarizedField field = queryState.getDataFields().get(columnIndex);
				if (field.getField().getType().isNumeric()) {
					return Number.class;
				} else if (field.getField().getType().isDate()) {
					return Object.class;
				} else {
					return String.class;
				}
			}

			@Override
			public String getColumnName(final int column) {
				SummarizedField field = queryState.getDataFields().get(column);
				return field.getField().getLabel();
			}

			@Override
			public int getColumnCount() {
				return queryState.getDataFields().size();
			}

			@Override
			public int getRowCount() {
				// For example, actualCount 120 gives 50 rows and actualCount 7 gives 7.
				return onlyFirst50 ? Math.min(50, actualCount) : actualCount;
			}

			@Override
			public Object getValueAt(final int rowIndex, final int columnIndex) {
				// Results can only be read forward, so rows are cached in order; asking for row 10
				// with 3 rows cached reads rows 3 to 10 first.
				if (rowIndex >= values.size()) {
					populate(rowIndex);
				}
				return values.get(rowIndex)[columnIndex];
			}

			private void populate(final int row) {
				// Stops once the cache reaches the requested row or the results run out, reading
				// each summarized field's value into the row array.
				while (values.size() <= row && results.nextRow()) {
					Object[] rowValues = new Object[getColumnCount()];
					for (int ct = 0; ct < getColumnCount(); ct++) {
						SummarizedField field = queryState.getDataFields().get(ct);
						rowValues[ct] = results.getValue(field);
					}
					values.add(rowValues);
				}
			}

		}

	}

}
