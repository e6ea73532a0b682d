/*
 * Handles dragging a single aggregation field onto a spreadsheet category axis, where it becomes
 * either a new category or a field of an existing category. On DragEnter it creates a provisional
 * category and a ghost tile, and sets a matrix property that AllRowsWashedOutRenderer reads to
 * paint row-field category cells at reduced opacity. DragOver either marks the hovered tile as a
 * replace candidate, swapping the ghost for a strut, or moves the ghost to the computed index.
 * acceptDrop clears that state and defers drop, which configures quantizers and then runs
 * executeDrop asynchronously as one undoable operation. getFieldIfAllowed is the shared acceptance
 * test for DragEnter, acceptDrop and canAccept.
 */
package com.sytalin.aggregation.ui.internal;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataImportCategory;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.core.internal.matrix.AggregationMatrix;
import com.sytalin.aggregation.core.internal.matrix.QuantizedCategory;
import com.sytalin.aggregation.ui.api.FieldList;
import com.sytalin.aggregation.ui.api.IAggregatorSetupPanel;
import com.sytalin.core.api.grid.QCategoryAxis;
import com.sytalin.datalink.core.api.QPrimaryKeyCategory;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.iapi.QInternalCategory;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.sytalin.render.api.grid.ICellPainter;
import com.sytalin.render.api.grid.ICellRenderer;
import com.sytalin.render.api.grid.QCategoryContext;
import com.sytalin.render.api.grid.QRenderContext;
import com.sytalin.ui.iapi.spreadsheet.AbstractAxisDropTarget;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.api.progress.TaskProgress;
import com.subx.general.core.api.property.XAnonymousProperty;
import com.subx.general.core.iapi.audit.AuditRecordBus;
import com.subx.general.ui.api.async.AsyncUtilities;
import com.subx.general.ui.api.async.VoidAsyncTask;
import com.subx.general.ui.api.dnd.DropAction;
import com.subx.general.ui.api.dnd.XDropContext;
import com.subx.general.ui.api.swing.XSwingUtilities;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.swing.JPanel;

public class QueryResultAxisDropTarget extends AbstractAxisDropTarget {

	/**
	 * Fades a cell only while the remove-all-rows property is set on the matrix and the category
	 * is quantized over an IAggregationRowField; every other cell is painted unchanged by the
	 * delegate context.
	 */
	public static class AllRowsWashedOutRenderer implements ICellRenderer<QCategoryContext> {
		@Override
		public ICellPainter<QCategoryContext> copy() {
			return new AllRowsWashedOutRenderer();
		}

		@Override
		public void paintContents(Graphics g, Rectangle textRect, QCategoryContext cellContext, QRenderContext<QCategoryContext> context) {
			QQuantizedCategory cat = cellContext.getCategory().getInterface(QQuantizedCategory.class);
			if (cellContext.getMatrix() != null &&
					cellContext.getMatrix().get(ALL_ROWS_REMOVE_INDICATOR) != null &&
					cat != null && cat.getQuantizedField().getField() instanceof IAggregationRowField) {
				// The composite is changed on a copy of the Graphics, so the caller's Graphics
				// keeps its original composite; the copy is disposed in finally even if painting
				// throws.
				g = g.create();
				try {
					((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
					context.paintContents(g, textRect, cellContext);
				} finally {
					g.dispose();
				}
			} else {
				context.paintContents(g, textRect, cellContext);
			}
		}

	}

	/**
	 * Provisional category built from the field label on an accepted DragEnter; while it is null,
	 * acceptDrop and DragOver do nothing.
	 */
	protected QCategory createdCategory = null;

	@Override
	public boolean acceptDrop(XDropContext dropContext) {
		// Returns true whether or not a field was found and a drop was scheduled.
		if (createdCategory != null) {
			try {
				Point location = dropContext.getLocation();
				int index = target.calculateCategoryDropIndex(location, createdCategory);
				QCategory cat = target.getCategoryUnderPoint(location, createdCategory);
				// An existing category under the point that may take a field receives it;
				// otherwise the provisional category is used, and executeDrop treats it as new
				// because the matrix does not contain it.
				QCategory category = canSetField(cat) ? cat : createdCategory;
				// drop is deferred to run later on the target's thread; if the transferable no
				// longer yields an allowed field, nothing is scheduled.
				getFieldIfAllowed(dropContext.getTransferable(), target.getAxis()).ifPresent(field ->
					XSwingUtilities.invokeLater(target, () -> drop(category, field, index)));
			} finally {
				clearReplaceMarking();
				removeGhost();
				// Clearing the indicator is deferred with the same helper, after any drop task
				// queued above.
				XSwingUtilities.invokeLater(target, () -> target.getAxis().getMatrix().set(ALL_ROWS_REMOVE_INDICATOR, null));
			}
		}
		return true;
	}

	/**
	 * With an existing category, the first field is assigned to it and the rest become new
	 * categories from index + 1; otherwise every field becomes a new category from index. Example:
	 * index 2, existing, three fields gives one assignment and new categories at 3 and 4. An empty
	 * list changes nothing, not even the audit setting.
	 */
	public void executeDrop(QCategory category, List<QuantizedField> quantizedFields, int index) {
		if (!quantizedFields.isEmpty()) {
			// use the transaction as the root audit record
			AuditRecordBus.instance().setUseTransactionAsRootRecord(true);
			QInternalMatrix qMatrix = ((QInternalMatrix)target.getAxis().getMatrix());
			AggregationMatrix matrix = (AggregationMatrix)qMatrix.getInterface(QAggregationMatrix.class);
			boolean existing = qMatrix.getCategories().contains(category);
			// Called on both paths, before any category is assigned or added.
			matrix.removeAllRowsPreemptively();
			int insertionIndex = index;
			if (existing) {
				TaskProgress.update(Messages.getString("QueryResultAxisDropTarget_PhaseAddingField"));
				assignFieldToExistingCategory(category, quantizedFields.get(0), matrix);
				// subList is a view of the fields after the first; the insertion point moves one
				// place on.
				quantizedFields = quantizedFields.subList(1, quantizedFields.size());
				insertionIndex++;
			}
			for (QuantizedField quantizedField : quantizedFields) {
				QQuantizedCategory quantized = QQuantizedCategory.cFactory.create(quantizedField);
				qMatrix.legalizeName(quantized.getCategory());
				TaskProgress.update(Messages.getString("QueryResultAxisDropTarget_PhaseCreatingCategory"));
				// Post-increment puts consecutive fields in consecutive positions.
				target.addCategory(quantized.getCategory(), insertionIndex++);
			}
		}
	}

	protected void drop(QCategory category, IAggregationField field, int index) {
		// An empty list ends the drop without starting a task.
		List<QuantizedField> quantizedFields = configureQuantizer(field);
		if (!quantizedFields.isEmpty()) {
			AsyncUtilities.run(target, MessageFormat.format(Messages.getString("QueryResultAxisDropTarget_ProgressMessage"), category.getName()), new VoidAsyncTask() {
				@Override
				public void execute() throws Exception {
					// The whole executeDrop runs inside one action-context operation named for
					// undo.
					target.getActionContext().perform(Messages.getString("QueryResultAxisDropTarget_UndoName"), (VoidOperation)() ->
						executeDrop(category, quantizedFields, index));
				}

				@Override
				public void exception(Exception t) throws Exception {
					// Rethrows so the failure reaches AsyncUtilities instead of being swallowed.
					throw t;
				}

				@Override
				public boolean isCancelable() {
					// Cancelling is offered only when the field's data source reports itself
					// cancelable.
					return field.getSource().isCancelable();
				}
			});
		}
	}

	protected List<QuantizedField> configureQuantizer(IAggregationField field) {
		return IAggregatorSetupPanel.Utilities.setupQuantizer(target, field, null, true, false, true);
	}

	/**
	 * A quantized category gains the field as a secondary field, with the matrix update deferred
	 * to the end of the transaction; any other category has the field set on it directly.
	 */
	protected void assignFieldToExistingCategory(QCategory category, QuantizedField quantizedField, AggregationMatrix matrix) {
		QQuantizedCategory quantized = category.getInterface(QQuantizedCategory.class);
		if (quantized != null) {
			((QuantizedCategory)quantized).addSecondaryField(matrix.getMatrix(), quantizedField.getField());
			matrix.autoUpdateAtEndOfTransaction();
		} else {
			matrix.setFieldOnCategory(category, quantizedField);
		}
	}

	@Override
	public void dragExit(XDropContext dropContext) {
		clearReplaceMarking();
		if (ghost != null) {
			removeGhost();
			target.getAxis().getMatrix().set(ALL_ROWS_REMOVE_INDICATOR, null);
			target.getParent().revalidate();
			target.getParent().repaint();
		}
	}

	@Override
	public boolean updateDrag(XDropContext dropContext) {
		Point location = dropContext.getLocation();
		Transferable t = dropContext.getTransferable();
		// Drags without the aggregation field flavor are refused with false.
		if (t.isDataFlavorSupported(getPreferredDataFlavor())) {
			switch (dropContext.getDragEvent()) {

				// If the field is not allowed, false is returned and no category, ghost or
				// indicator is created.
				case DragEnter:
					QCategoryAxis axis = target.getAxis();
					return getFieldIfAllowed(t, axis).map(field -> {
						createdCategory = QInternalCategory.getFactory().create(field.getLabel());
						ghost = target.createTileForCategory(createdCategory, true);
						target.getAxis().getMatrix().set(ALL_ROWS_REMOVE_INDICATOR, true);
						// The ghost is inserted at the index computed for the provisional
						// category.
						int ghostIndex = target.calculateCategoryDropIndex(location, createdCategory);
						target.add(ghost, ghostIndex);
						target.getParent().revalidate();
						target.getParent().repaint();
						dropContext.setDropAction(DropAction.Copy);
						return true;
					}).orElse(false);

				case DropActionChange:
				case DragOver:
					if (createdCategory != null) {
						clearReplaceMarking();
						int index = target.calculateCategoryDropIndex(location, createdCategory);
						// Replace mode marks the tile at the drop index and swaps the ghost for an
						// empty strut, sized to the ghost's width on a vertical axis or its height
						// otherwise, with zero in the other dimension.
						if (canSetField(location, createdCategory)) {
							hoveredTile = target.getTileForCategory(target.getAxis().getCategory(index));
							hoveredTile.markReplaceCandidate(true);
							if (ghost != null) {
								strut = new JPanel();
								strut.setPreferredSize(target.isVertical() ? new Dimension(ghost.getWidth(), 0) : new Dimension(0, ghost.getHeight()));
								target.add(strut);
								removeGhost();
							}
						} else {
							if (ghost == null) {
								ghost = target.createTileForCategory(createdCategory, true);
							}
							// The ghost is moved only when it is outside the target or at another
							// index, so unchanged positions cause no relayout.
							if (target != ghost.getParent() || index != target.getIndexForCategory(ghost.getCategory())) {
								if (ghost.getParent() != null) {
									ghost.getParent().repaint();
									ghost.getParent().remove(ghost);
								}
								target.add(ghost, index);
								target.revalidate();
								target.repaint();
							}
						}
						// Any move after an accepted DragEnter reports true, in replace mode or
						// not.
						return true;
					}
					return false;

				default:
					break;
			}
		}
		return false;
	}

	private boolean canSetField(Point location, QCategory draggedCategory) {
		QCategory candidate = target.getCategoryUnderPoint(location, draggedCategory);
		return canSetField(candidate);
	}

	/**
	 * A null candidate is refused; any other is accepted unless it is a data import category
	 * already in this aggregation matrix.
	 */
	private boolean canSetField(QCategory candidate) {
		if (candidate != null) {
			QAggregationMatrix agMatrix = QAggregationMatrix.getAggregationMatrix(target.getAxis().getMatrix());
			QDataImportCategory importCat = candidate.getInterface(QDataImportCategory.class);
			return importCat == null || !importCat.isDataImportCategoryInMatrix(agMatrix);
		}
		return false;
	}

	public static boolean canAccept(Transferable transferable, QCategoryAxis axis) {
		return getFieldIfAllowed(transferable, axis).isPresent();
	}

	/**
	 * The axis matrix must have an aggregation interface with a data source and allow new
	 * categories, and the transfer data must be a FieldList of exactly one field the matrix can
	 * add; a list of two fields yields empty. Any exception while reading or casting the data also
	 * yields empty.
	 */
	private static Optional<IAggregationField> getFieldIfAllowed(Transferable transferable, QCategoryAxis axis) {
		QAggregationMatrix agMatrix = axis.getMatrix().getInterface(QAggregationMatrix.class);
		if (agMatrix != null && agMatrix.getDataSource() != null && axis.getMatrix().canAddCategory()) {
			try {
				return Optional.ofNullable((FieldList)transferable.getTransferData(QueryResultSpreadsheetDropTarget.AGGREGATION_FIELD_FLAVOR)).filter(f -> f.size() == 1).map(f -> f.get(0)).filter(agMatrix::canAddField).
					// a primary key field is accepted only if no category of the matrix is already its primary key
					filter(f -> !f.isPrimaryKey() || axis.getMatrix().getCategories().stream().
							map(c -> c.getInterface(QPrimaryKeyCategory.class)).
							filter(Objects::nonNull).
							noneMatch(pk -> pk.isPrimaryKeyIn(axis.getMatrix())));

			} catch (Exception e) {
				// ignore any conversion exceptions
			}
		}
		return Optional.empty();
	}

	@Override
	public DataFlavor getPreferredDataFlavor() {
		return QueryResultSpreadsheetDropTarget.AGGREGATION_FIELD_FLAVOR;
	}

	@Override
	public boolean supportsFlavor(DataFlavor flavor) {
		return QueryResultSpreadsheetDropTarget.AGGREGATION_FIELD_FLAVOR.match(flavor);
	}

	/**
	 * Holds true during a drag that created a ghost and is reset to null when it ends.
	 */
	private static final XAnonymousProperty<Boolean> ALL_ROWS_REMOVE_INDICATOR = XAnonymousProperty.cFactory.get("remove-all-rows", Boolean.class);

}
