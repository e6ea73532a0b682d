/*
 * Turns lists of aggregation fields dragged onto a query-result spreadsheet into data items of its
 * matrix. While the drag is in progress, updateDrag checks acceptance once on entry through
 * getFieldsIfAllowed and shows feedback. When the matrix has no data item category, the feedback
 * is a ghost tile appended to the column axis; otherwise it is an overlay bar on the drag layer,
 * placed by updateDragPainter at the index from computeInsertionIndex. On drop, acceptDrop reads
 * the FieldList and schedules drop on the event thread. drop lets the user configure summarizers
 * and possibly map an existing category, then runs the matrix changes as an undoable operation
 * inside an asynchronous task. The ghost, dragPainter and layeredPane fields hold drag feedback
 * between events, and cleanup releases them on drop or exit.
 */
package com.sytalin.aggregation.ui.internal;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.matrix.ImportOptions;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataItem;
import com.sytalin.aggregation.core.api.matrix.QDataItemCategory;
import com.sytalin.aggregation.core.iapi.AggregationUtils;
import com.sytalin.aggregation.core.iapi.CategoriesMappingConfig;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAggregationMatrix;
import com.sytalin.aggregation.core.internal.matrix.AggregationMatrix;
import com.sytalin.aggregation.core.internal.matrix.DataCategoryConfiguration;
import com.sytalin.aggregation.core.internal.matrix.DataItemCategory;
import com.sytalin.aggregation.core.internal.matrix.Properties;
import com.sytalin.aggregation.ui.api.FieldList;
import com.sytalin.aggregation.ui.api.IAggregatorSetupPanel;
import com.sytalin.core.api.grid.QCategorySlicer;
import com.sytalin.core.api.grid.QProjectionRowColumnAxis;
import com.sytalin.core.api.grid.RowColumn;
import com.sytalin.core.iapi.view.spreadsheet.QInternalProjectionNodeRange;
import com.sytalin.core.iapi.view.spreadsheet.QInternalProjectionRowColumnAxis;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.iapi.EngineUtilities;
import com.sytalin.engine.iapi.QInternalCategory;
import com.sytalin.engine.iapi.RangeExpansionPolicy;
import com.sytalin.ui.iapi.axis.QCategoryAxisComponent;
import com.sytalin.ui.iapi.axis.QCategoryTile;
import com.sytalin.ui.iapi.spreadsheet.AbstractCategoryTileContainer;
import com.sytalin.ui.iapi.spreadsheet.AbstractSpreadsheetCategoryDropTarget;
import com.sytalin.ui.iapi.spreadsheet.QInternalSpreadsheetComponent;
import com.sytalin.ui.iapi.spreadsheet.QSpreadsheetComponent;
import com.subx.general.core.api.OperationCanceledException;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.api.progress.TaskProgress;
import com.subx.general.core.iapi.audit.AuditRecordBus;
import com.subx.general.core.iapi.logging.StaticLoggerFactory;
import com.subx.general.core.iapi.transaction.TransactionManager;
import com.subx.general.core.iapi.util.ExceptionUtilities;
import com.subx.general.ui.api.async.AsyncUtilities;
import com.subx.general.ui.api.async.VoidAsyncTask;
import com.subx.general.ui.api.dnd.DropAction;
import com.subx.general.ui.api.dnd.XDropContext;
import com.subx.general.ui.api.dnd.XDropContext.DragEventType;
import com.subx.general.ui.api.swing.SOptionPane;
import com.subx.general.ui.api.swing.XSwingUtilities;
import com.subx.general.ui.iapi.dnd2.SubxDragSupport;
import com.subx.general.ui.iapi.swing.SubxSwingUtilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class QueryResultSpreadsheetDropTarget extends
		AbstractSpreadsheetCategoryDropTarget<QSpreadsheetComponent> {

	/**
	 * Single flavor under which a FieldList travels; it serves as the preferred flavor and as the
	 * key for getTransferData, so both sides of the transfer must use this instance.
	 */
	public static final DataFlavor AGGREGATION_FIELD_FLAVOR = SubxDragSupport
			.createDataFlavor(FieldList.class, "AggregationFieldFlavor"); //$NON-NLS-1$

	/**
	 * Temporary tile for a default-named data category, appended to the column axis component
	 * while dragging into a matrix with no data item category; null at all other times.
	 */
	private QCategoryTile ghost;
	/**
	 * Overlay on the layered pane's drag layer that marks where new data items would go; null when
	 * no marker is shown.
	 */
	private JComponent dragPainter;
	/**
	 * Layered pane that currently holds dragPainter; cleanup needs it to remove the painter again.
	 */
	private JLayeredPane layeredPane;
	/**
	 * Result of the acceptance check made on entry; later DragOver and DropActionChange events
	 * reuse it instead of rereading the transfer data.
	 */
	private boolean canAdd = true;
	/**
	 * True from the first handled drag event until dragExit; while false, the next updateDrag call
	 * runs the full entry check and creates the feedback components.
	 */
	private transient boolean entered;

	/**
	 * Returns true as soon as the field list is read, before any matrix change happens, because
	 * drop runs later via invokeLater. The finally block removes the ghost or overlay whether
	 * reading succeeded or threw. When a tile container was tracked as currentDropTarget, the drop
	 * is handed to the container under the pointer instead, and the reference is cleared
	 * afterwards.
	 */
	@Override
	public boolean acceptDrop(final XDropContext dropContext) {
		boolean success = false;
		final Transferable t = dropContext.getTransferable();
		final Point location = dropContext.getLocation();
		final Component component = dropContext.getComponent();

		if (t.isDataFlavorSupported(getPreferredDataFlavor())) {
			if (currentDropTarget == null) {
				try {
					final FieldList list = (FieldList) t
							.getTransferData(AGGREGATION_FIELD_FLAVOR);
					success = true;

					// Deferring lets the drag-and-drop callback return before drop opens
					// summarizer dialogs or starts the asynchronous task.
					XSwingUtilities.invokeLater(target.getComponent(),
							() -> drop(list, location));
				} catch (final Exception e) {
					return false;
				} finally {
					cleanup();
				}
			} else {
				// The container is looked up again at the drop point, so the drop goes to the one
				// actually under the pointer; it may be null, in which case the drop is refused.
				currentDropTarget = calculateCategoryDrop(getLocalPoint(
						component, location));
				if (currentDropTarget != null) {
					success = currentDropTarget.drop(
							dropContext.getTransferable(), component, location,
							dropContext.getDropAction());
				}

				currentDropTarget = null;
			}
		}

		return success;
	}

	/**
	 * Each dragged field starts with its default summarizer and goes through configureSummarizer;
	 * a null result leaves that field out. With no fields left, nothing happens. Otherwise the
	 * optional mapping dialog is shown on the event thread first, and all matrix edits run in one
	 * undoable operation inside an async task whose progress is split into two units.
	 */
	protected void drop(final FieldList fields, final Point location) {

		final List<SummarizedField> sumFields = new ArrayList<>();
		for (final IAggregationField af : fields) {
			final SummarizedField field = new SummarizedField(af, (ISummarizer) af
					.getDefaultSummarizer().create());
			final SummarizedField sumField = configureSummarizer(field);
			if (sumField != null) {
				sumFields.add(sumField);
			}
		}
		if (!sumFields.isEmpty()) {
			final QMatrix matrix = target.getProjection().getMatrix();
			final QInternalAggregationMatrix agMatrix = matrix
					.getInterface(QInternalAggregationMatrix.class);

			final QDataItemCategory dataItemCategory = QDataItemCategory.cFactory
					.find(matrix);
			final List<QCategory> candidates = agMatrix
					.getNonImportCategories().collect(Collectors.toList());
			CategoriesMappingConfig config = null;
			// The mapping dialog is offered only when no data item category exists yet and the
			// matrix has non-import categories; otherwise config stays null and a fresh data item
			// category is created.
			if (dataItemCategory == null && !candidates.isEmpty()) {
				config = askToMapCategory(candidates);
			}

			// Effectively final copy so the anonymous task classes below can read it.
			final CategoriesMappingConfig fConfig = config;

			AsyncUtilities
					.run(target.getComponent(),
							Messages.getString("QueryResultSpreadsheetDropTarget_ProgressMessage"), new VoidAsyncTask() { //$NON-NLS-1$
								@Override
								public void execute() throws Exception {
									TaskProgress
											.beginTask(
													Messages.getString("QueryResultSpreadsheetDropTarget_PhaseAddingDataItems"), 2); //$NON-NLS-1$
									try {
										target.perform(
												Messages.getString("QueryResultSpreadsheetDropTarget_UndoName"), new VoidOperation() { //$NON-NLS-1$
															@Override
															public void execute() {
																AuditRecordBus
																		.instance()
																		.setUseTransactionAsRootRecord(
																				true);

																QInternalProjectionNodeRange selection = null;

																final QMatrix matrix = target
																		.getProjection()
																		.getMatrix();
																// The data item category is looked up again inside
																// the operation, so the branch follows the matrix
																// state at execution time.
																final QDataItemCategory dataItemCategory = QDataItemCategory.cFactory
																		.find(matrix);
																List<QDataItem> created;
																if (dataItemCategory == null) {
																	QDataItemCategory newDataItemCategory = null;

																	if (fConfig != null) {
																		TaskProgress
																				.update(Messages.getString("QueryResultSpreadsheetDropTarget_PhaseMatchingFieldsToItems")); //$NON-NLS-1$
																		newDataItemCategory = mapExistingItemsToData(
																				sumFields,
																				agMatrix,
																				fConfig);
																	}

																	// Also covers mapping that yields no category
																	// (config without a chosen data category); then
																	// every field becomes an item of a new category.
																	if (newDataItemCategory == null) {
																		newDataItemCategory = agMatrix
																				.createDataItemCategory(sumFields);
																	}

																	final QAggregationMatrix aMatrix = matrix
																			.getInterface(QAggregationMatrix.class);
																	// When the matrix does not include all rows, the new
																	// category gets the "Summarization Method" item
																	// descriptor shown so the items can be told apart.
																	if (!aMatrix
																			.isIncludeAllRows()) {
																		TaskProgress
																				.update(Messages.getString("QueryResultSpreadsheetDropTarget_PhaseAddingItemDescriptor")); //$NON-NLS-1$
																		target
																				.getProjection()
																				.setItemDescriptorVisible(
																						newDataItemCategory
																								.getCategory(),
																						"Summarization Method", //$NON-NLS-1$
																						true);
																	}

																	created = newDataItemCategory
																			.getDataItems(aMatrix);
																} else {
																	// The insertion index counts leaf positions along
																	// the whole axis, so it is reduced modulo the item
																	// count to a position within the category. With 3
																	// items: 0 gives position 0 with ExpandBelow; 5
																	// gives 5 % 3 = 2 with ExpandAbove; 6 gives 0,
																	// mapped to 3, meaning append at the end.
																	int overallIndex = computeInsertionIndex(
																			dataItemCategory
																					.getCategory(),
																			location);
																	final int itemCount = dataItemCategory
																			.getCategory()
																			.getItemCount();

																	int catIndex;
																	RangeExpansionPolicy rep;

																	if (overallIndex == 0) {
																		catIndex = 0;
																		rep = RangeExpansionPolicy.ExpandBelow;
																	} else {
																		overallIndex = overallIndex
																				% itemCount;
																		catIndex = overallIndex == 0 ? itemCount
																				: overallIndex;
																		rep = RangeExpansionPolicy.ExpandAbove;
																	}

																	final int index = catIndex;
																	// The expansion policy is in force only while
																	// addDataItems runs, so existing ranges grow on the
																	// side of the insertion point.
																	created = RangeExpansionPolicy
																			.performWithExpansionPolicy(
																					rep,
																					() -> dataItemCategory
																							.addDataItems(
																									index,
																									sumFields));

																	// If the data category sits on the page axis slicer,
																	// the first new item is selected so the added data
																	// is shown; created is non-empty because sumFields
																	// was.
																	final QCategorySlicer slicer = target
																			.getProjection()
																			.getPageAxis()
																			.getCategorySlicer();
																	if (slicer
																			.getCategories()
																			.contains(
																					dataItemCategory
																							.getCategory())) {
																		slicer.setSelectedItem(
																				created.get(
																						0)
																						.getItem(),
																				true);
																	}
																}

																// Each created item is formatted, and the items are
																// gathered into one selection range: the first item
																// starts a node range and each later one extends it
																// through createViaSelection.
																for (final QDataItem dataItem : created) {
																	formatDataItem(dataItem);
																	if (selection == null) {
																		selection = (QInternalProjectionNodeRange) target
																				.getProjection()
																				.createNodeRange(
																						dataItem.getItem());
																	} else {
																		selection = selection
																				.createViaSelection(
																						dataItem.getItem(),
																						true,
																						true);
																	}
																}
																TaskProgress
																		.increment();

																// Auto-sizing is skipped for ranges of 100000 cells
																// or more and otherwise deferred until just before
																// the transaction commits, after all items exist.
																if (selection != null
																		&& selection
																				.getCellCount() < 100000) {
																	final QInternalProjectionNodeRange fSelection = selection;
																	TransactionManager
																			.instance()
																			.performBeforeCommit(
																					new VoidOperation() {
																						@Override
																						public void execute() {
																							TaskProgress
																									.beginTask(Messages
																											.getString("QueryResultSpreadsheetDropTarget_AutoSizeProgressMsg")); //$NON-NLS-1$
																							try {
																								final QInternalSpreadsheetComponent spreadsheetComp = (QInternalSpreadsheetComponent) target;
																								if (spreadsheetComp
																										.canAutoSize(fSelection)) {
																									spreadsheetComp
																											.autoSize(
																													fSelection,
																													true);
																								}
																							} finally {
																								TaskProgress
																										.endTask();
																							}
																						}
																					});
																}
															}
														});

										// Second of the two progress units, counted once the
										// undoable operation has returned.
										TaskProgress.increment();
									} finally {
										TaskProgress.endTask();
									}
								}

								// fields is non-empty here, since an empty list produces no
								// summarized fields and the task is never started.
								@Override
								public boolean isCancelable() {
									return fields.get(0).getSource()
											.isCancelable();
								}

								// A failure whose root cause is a cancellation is ignored. Any
								// other failure is shown to the user, logged with the full
								// exception, and rethrown as a cancellation.
								@Override
								public void exception(final Exception t)
										throws Exception {
									final Throwable t2 = ExceptionUtilities
											.getRootCause(t);
									if (!(t2 instanceof OperationCanceledException)) {
										SOptionPane
												.showMessageDialog(
														target.getComponent(),
														Messages.getString("QueryResultSpreadsheetDropTarget_DataItemUpdateErrorMessage") //$NON-NLS-1$
																+ t2.getLocalizedMessage(),
														Messages.getString("QueryResultSpreadsheetDropTarget_UpdateErrorTitle"), //$NON-NLS-1$
														JOptionPane.ERROR_MESSAGE);

										StaticLoggerFactory
												.getLogger(
														QueryResultSpreadsheetDropTarget.class)
												.error(t.getMessage(), t);
										throw new OperationCanceledException();
									}
								}
							});
		}
	}

	/**
	 * Writes the data location of each mapped category other than the chosen data category into
	 * the import options and notifies them. If a data category was chosen, it is made a data item
	 * category, and each existing item is matched to the first remaining field whose label or name
	 * equals the item name, ignoring case. Matched fields are removed from the caller's sumFields,
	 * leftovers become new items at index 0, and null is returned when no data category was
	 * chosen.
	 */
	protected QDataItemCategory mapExistingItemsToData(
			final List<SummarizedField> sumFields,
			final QAggregationMatrix agMatrix,
			final CategoriesMappingConfig config) {
		DataItemCategory category = null;

		final ImportOptions options = agMatrix.getImportOptions();

		final QCategory selectedDataCategory = config
				.getDataItemCategory();
		for (final Map.Entry<QCategory, QItem> entry : config
				.getDataLocationMap().entrySet()) {
			if (entry.getKey() != selectedDataCategory) {
				options.setDataLocationForCategory(entry.getValue());
			}
		}
		agMatrix.getImportOptions().notifyChanged(false);

		if (config.getDataItemCategory() != null) {
			final QCategory candidate = config.getDataItemCategory();
			final List<QDataItem> mappedDataItems = new ArrayList<>();

			category = DataItemCategory.makeDataItemCategory(
					candidate, agMatrix.getDataSource());

			for (final QItem item : candidate.getItems()) {
				final String name = item.getName();

				final Optional<SummarizedField> fld = sumFields
						.stream()
						.filter(sf -> sf.getField().getLabel()
								.equalsIgnoreCase(name)
								|| sf.getField().getName()
										.equalsIgnoreCase(name))
										.findFirst();
				fld.ifPresent(sf -> {
					final List<SummarizedField> flds = Collections
							.singletonList(sf);
					item.set(Properties.DATA_ITEM_FIELDS_PROPERTY,
							flds);
					mappedDataItems.add(QDataItem.getDataItem(
							item, agMatrix));
					// Removing the matched field lets each field bind to at most one item; a
					// second item with the same name finds no field.
					sumFields.remove(sf);

				});
			}

			if (!sumFields.isEmpty()) {

				((QDataItemCategory) category).addDataItems(0,
						sumFields);
			}

			// Unless the user chose to keep them, items that still lack a field list after
			// matching are deleted.
			if (!config.isKeepExistingItemCategoryItems()) {
				final List<QItem> unmappedItems = new ArrayList<>();
				for (final QItem item : candidate.getItems()) {
					if (item.get(Properties.DATA_ITEM_FIELDS_PROPERTY) == null) {
						unmappedItems.add(item);
					}
				}
				EngineUtilities.deleteNodes(unmappedItems);
			}

			((AggregationMatrix) agMatrix)
					.autoUpdateData(mappedDataItems);
		}

		return (QDataItemCategory) category;
	}

	/**
	 * Shows the mapping dialog for the candidate categories and returns whatever configuration it
	 * produces.
	 */
	private CategoriesMappingConfig askToMapCategory(final List<QCategory> candidates) {
		final QAggregationMatrix matrix = QAggregationMatrix
				.getAggregationMatrix(target.getProjection().getMatrix());
		return UnmappedCategoryDialog.showUnmappedCategoryDialog(target.getComponent(),
				matrix, candidates);
	}

	protected void formatDataItem(final QDataItem dataItem) {
		AggregationUtils.formatDataItem(target.getProjection(), dataItem);
	}

	/**
	 * Opens the summarizer setup for one field; drop uses the returned field in place of the input
	 * and skips the field when the result is null.
	 */
	protected SummarizedField configureSummarizer(
			final SummarizedField sumField) {
		return IAggregatorSetupPanel.Utilities.setupSummarizer(target.getComponent(),
				sumField.getField(), sumField.getSummarizer(), true);
	}

	/**
	 * Static acceptance check that needs no drop target instance.
	 */
	public static boolean canAccept(final Transferable transferable,
			final QMatrix matrix) {
		return getFieldsIfAllowed(transferable, matrix).isPresent();
	}

	/**
	 * Empty when the matrix is not an aggregation matrix, has no data source, the transfer data
	 * cannot be read (any exception is swallowed), or canAddFields refuses the list.
	 */
	private static Optional<FieldList> getFieldsIfAllowed(
			final Transferable transferable, final QMatrix matrix) {
		final QAggregationMatrix agMatrix = matrix
				.getInterface(QAggregationMatrix.class);
		if (agMatrix != null && agMatrix.getDataSource() != null) {
			try {
				return Optional.ofNullable(
						(FieldList) transferable
								.getTransferData(AGGREGATION_FIELD_FLAVOR))
						.filter(fl -> canAddFields(fl, agMatrix));
			} catch (final Exception e) {
			}
		}
		return Optional.empty();
	}

	/**
	 * The list must be non-empty and every field accepted by the matrix. With no data item
	 * category, the matrix must also accept a new category, since drop will create one; otherwise
	 * the existing category must accept another data item.
	 */
	private static boolean canAddFields(final FieldList fields,
			final QAggregationMatrix agMatrix) {
		if (fields.size() > 0 && fields.stream().allMatch(agMatrix::canAddField)) {
			final QDataItemCategory dataItemCategory = QDataItemCategory.cFactory
					.find(agMatrix.getMatrix());
			return dataItemCategory == null ? agMatrix.getMatrix()
					.canAddCategory() : dataItemCategory.canAddDataItem();
		} else {
			return false;
		}
	}

	/**
	 * The first event after entry, or any DragEnter, runs the acceptance check and builds the
	 * feedback. DragOver and DropActionChange then reuse canAdd and only move the overlay. Any
	 * other event is passed to the category tile container under the pointer.
	 */
	@Override
	public boolean updateDrag(final XDropContext dropContext) {

		final Transferable t = dropContext.getTransferable();
		final Component component = dropContext.getComponent();
		final Point location = dropContext.getLocation();

		if (t.isDataFlavorSupported(getPreferredDataFlavor())) {
			if (currentDropTarget != null) {
				currentDropTarget.dragExit(component);
				currentDropTarget = null;
			}

			if (!entered
					|| dropContext.getDragEvent() == DragEventType.DragEnter) {
				entered = true;

				return canAdd = getFieldsIfAllowed(t,
						target.getProjection().getMatrix()).map(fields -> {

							final QDataItemCategory dataItemCategory = QDataItemCategory.cFactory
									.find(target.getProjection().getMatrix());
							// With no data item category, a ghost tile for a default-named
							// category is placed after the last tile of the column axis, its index
							// being the current category count.
							if (dataItemCategory == null) {
								final QInternalCategory itemCategory = QInternalCategory
										.getFactory()
										.create(DataCategoryConfiguration.DEFAULT_DATA_CATEGORY_NAME);
								ghost = target
										.getColumnAxis()
										.createTileForCategory(itemCategory,
												true);

								target.getColumnAxis()
										.getComponent()
										.add(ghost.getComponent(),
												target.getColumnAxis()
														.getAxis()
														.getCategories().size());
								target.getColumnAxis().getComponent()
										.revalidate();
								target.getColumnAxis().getComponent()
										.repaint();
								return true;
							} else {
								// Overlay that outlines its own bounds with a 3 px stroke;
								// updateDragPainter sizes it into a thin bar.
								dragPainter = new JComponent() {
									@Override
									public void paint(final Graphics g) {
										((Graphics2D) g).setStroke(new BasicStroke(3.0f));
										g.setColor(Color.decode("#e84f89")); //$NON-NLS-1$
										g.drawRect(0, 0, getWidth(), getHeight());
									}
								};
								layeredPane = (JLayeredPane) SwingUtilities
										.getAncestorOfClass(JLayeredPane.class,
												target.getComponent());
								layeredPane
										.add(dragPainter, JLayeredPane.DRAG_LAYER);
								// Accepted only when a non-negative insertion index was found.
								return updateDragPainter(dataItemCategory
										.getCategory(), location) >= 0;
							}

						}).orElse(false);
			} else if (dropContext.getDragEvent() == DragEventType.DragOver
					|| dropContext.getDragEvent() == DragEventType.DropActionChange) {
				// Only the overlay follows the pointer; when a ghost tile is showing, it stays
				// where it was placed.
				if (canAdd && ghost == null) {
					final QDataItemCategory dataItemCategory = QDataItemCategory.cFactory
							.find(target.getProjection().getMatrix());
					if (dataItemCategory != null) {
						return updateDragPainter(dataItemCategory.getCategory(),
								location) >= 0;
					}
				}

				return canAdd && dropContext.getDropAction() != DropAction.None;
			} else {
				// Finding the container under the pointer; when it differs from the tracked one,
				// the old one gets a drag exit first.
				final AbstractCategoryTileContainer<?> target = calculateCategoryDrop(getLocalPoint(
						component, location));
				if (currentDropTarget != target) {
					if (entered) {
						dragExit(dropContext);
					}

					currentDropTarget = target;

					if (currentDropTarget != null
							&& dropContext.getDragEvent() != DragEventType.DragEnter) {
						currentDropTarget.dragEnter(
								dropContext.getTransferable(), component,
								location, dropContext.getDropAction());
					}
				}

				// No container, or an event type not listed, leaves the action at None, which
				// rejects the drag.
				DropAction action = DropAction.None;
				if (currentDropTarget != null) {

					switch (dropContext.getDragEvent()) {
					case DragEnter:
						action = currentDropTarget.dragEnter(
								dropContext.getTransferable(), component,
								location, dropContext.getDropAction());
						break;
					case DragOver:
						action = currentDropTarget
								.dragOver(dropContext.getTransferable(),
										component, location, dropContext
												.getDropAction());
						break;
					case DropActionChange:
						if (currentDropTarget.dropActionChanged(
								dropContext.getTransferable(), component,
								location, dropContext.getDropAction())) {
							action = dropContext.getDropAction();
						}
						break;
					default:
						break;
					}
				}
				return action != DropAction.None;
			}
		}

		return false;
	}

	/**
	 * Converts the point to grid coordinates and pins the coordinate across the axis to 2 px past
	 * the header edge, so the lookup hits the first body row or column along the pointer. It
	 * returns that cell's row or column, the axis leaf count (append) when no cell is hit, or the
	 * category's item count when the category is on neither the row nor the column axis.
	 */
	private int computeInsertionIndex(final QCategory itemCategory,
			final Point p) {

		final Point point = SwingUtilities.convertPoint(target.getComponent(),
				p, target.getMatrixGrid().getComponent());

		final QProjectionRowColumnAxis axis = target.getProjection()
				.getRowColumnAxis(itemCategory);
		if (axis == null) {
			return itemCategory.getItemCount();
		}
		int insertionIndex = axis.getLeafItemCount();

		if (axis == target.getProjection().getColumnAxis()) {
			point.y = target.getMatrixGrid().getColumnHeader().getHeight() + 2;
		} else {
			point.x = target.getMatrixGrid().getRowHeader().getWidth() + 2;
		}

		final Object cell = target.getMatrixGrid()
				.getCellAtLocation(point);
		if (cell instanceof RowColumn) {
			final RowColumn rc = (RowColumn) cell;
			insertionIndex = axis == target.getProjection().getRowAxis() ? rc.row
					: rc.column;
		}

		return insertionIndex;
	}

	/**
	 * Computes the insertion index and, when an overlay exists, moves it. For a category off the
	 * row and column axes, it covers the whole visible body. Otherwise it becomes a 3 px bar at
	 * the item boundary, spanning header plus visible body. A negative index collapses it to zero
	 * size.
	 */
	private int updateDragPainter(final QCategory itemCategory,
			final Point point) {
		final QProjectionRowColumnAxis axis = target.getProjection()
				.getRowColumnAxis(itemCategory);
		final JComponent body = target.getMatrixGrid().getBody()
				.getComponent();
		int insertionIndex = computeInsertionIndex(itemCategory, point);

		if (dragPainter == null) {
			return insertionIndex;
		}

		dragPainter.repaint();
		if (axis == null) {
			final Rectangle visibleBodyBounds = SubxSwingUtilities
					.convertRectangle(body, body.getVisibleRect(),
							layeredPane);
			dragPainter.setBounds(visibleBodyBounds);
		} else if (insertionIndex > -1) {
			final boolean onColumnAxis = axis == target.getProjection()
					.getColumnAxis();
			// Appending past the last leaf uses Integer.MAX_VALUE, which the clamp below turns
			// into the far edge of the visible body.
			int loc = insertionIndex == axis.getLeafItemCount() ? Integer.MAX_VALUE
					: ((QInternalProjectionRowColumnAxis) axis)
							.itemLocationAt(insertionIndex);
			// Clamps the bar into the visible body; with a visible range 100..600, a location of
			// 50 becomes 100 and MAX_VALUE becomes 600.
			loc = Math.max(onColumnAxis ? body.getVisibleRect().x
					: body.getVisibleRect().y, loc);
			loc = Math
					.min((int) (onColumnAxis ? body.getVisibleRect()
							.getMaxX() : body.getVisibleRect().getMaxY()), loc);

			// compute w and h based on orientation
			int w = 3;
			int h = 3;
			Point location;
			if (onColumnAxis) {
				final Component header = target.getMatrixGrid()
						.getColumnHeader();
				location = SubxSwingUtilities.convertPoint(header,
						new Point(loc - w / 2, 0), target.getComponent());

				h = header.getHeight() + body.getVisibleRect().height;
			} else {
				final Component header = target.getMatrixGrid()
						.getRowHeader();
				location = SubxSwingUtilities.convertPoint(header,
						new Point(0, loc - h / 2), target.getComponent());

				w = header.getWidth() + body.getVisibleRect().width;
			}

			// The bar lives in the layered pane, so its position is converted from spreadsheet
			// coordinates into that pane's coordinates.
			location = SubxSwingUtilities.convertPoint(
					target.getComponent(), location, layeredPane);

			dragPainter.setBounds(location.x, location.y, w, h);
		} else {
			dragPainter.setBounds(0, 0, 0, 0);
		}

		dragPainter.repaint();
		return insertionIndex;
	}

	/**
	 * Splits the component along its top-left to bottom-right diagonal. With width 800 and height
	 * 400, origin (200,50) has 50 < 200 * 0.5 = 100 and picks the column axis, while (200,150)
	 * picks the row axis.
	 */
	@Override
	protected QCategoryAxisComponent<?> calculateNearestAxis(
			final Point tileOrigin) {
		final int w = target.getComponent().getWidth();
		final int h = target.getComponent().getHeight();
		if (tileOrigin.y < tileOrigin.x * ((double) h / w)) {
			return target.getColumnAxis();
		}
		return target.getRowAxis();
	}

	/**
	 * Clearing entered makes the next drag event run the entry check again and rebuild the
	 * feedback.
	 */
	@Override
	public void dragExit(final XDropContext dropContext) {
		if (currentDropTarget != null) {
			currentDropTarget.dragExit(dropContext.getComponent());
			currentDropTarget = null;
		}
		entered = false;

		cleanup();
	}

	/**
	 * Repainting the parent before removal redraws the area the component covered. Fields are
	 * nulled, so a repeated call does nothing.
	 */
	private void cleanup() {
		if (ghost != null) {
			ghost.getComponent().getParent().repaint();
			ghost.getComponent().getParent()
					.remove(ghost.getComponent());
			ghost = null;
		}

		if (dragPainter != null) {
			layeredPane.repaint();
			layeredPane.remove(dragPainter);
			dragPainter = null;
		}
	}

	@Override
	public DataFlavor getPreferredDataFlavor() {
		return AGGREGATION_FIELD_FLAVOR;
	}

	/**
	 * Uses DataFlavor.match, so only the aggregation field flavor is reported as supported.
	 */
	@Override
	public boolean supportsFlavor(final DataFlavor flavor) {
		return AGGREGATION_FIELD_FLAVOR.match(flavor);
	}
}
