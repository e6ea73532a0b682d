/*
 * Adds a single dragged aggregation field as a grouping field under a header item or group of a
 * matrix grid header. dragEnter stores the header component in target, which every other callback
 * uses and dragExit clears, so callbacks rely on dragEnter having run first. dragOver checks
 * canAccept against the hovered node. drop configures a quantizer through setupQuantizer and runs
 * addGroupingField asynchronously inside an undoable spreadsheet operation.
 */
package com.sytalin.aggregation.ui.internal;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.iapi.matrix.QInternalQuantizedCategory;
import com.sytalin.aggregation.ui.api.FieldList;
import com.sytalin.aggregation.ui.api.IAggregatorSetupPanel;
import com.sytalin.core.api.grid.QAxisNode;
import com.sytalin.engine.api.QGroup;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QNode;
import com.sytalin.ui.internal.grid.MatrixGridHeaderComponent;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.ui.api.async.AsyncUtilities;
import com.subx.general.ui.api.async.VoidAsyncTask;
import com.subx.general.ui.api.dnd.DropAction;
import com.subx.general.ui.api.swing.SOptionPane;
import com.subx.general.ui.iapi.dnd2.IDropTarget;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.util.Arrays;
import java.util.Optional;

import javax.swing.JOptionPane;

public class QueryResultHeaderDropTarget implements IDropTarget {

	/**
	 * Set on dragEnter and reset to null on dragExit.
	 */
	private MatrixGridHeaderComponent target;

	@Override
	public DropAction dragEnter(Transferable transferable, Component component, Point location, DropAction action) {
		target = (MatrixGridHeaderComponent)component;
		target.hover(location);
		// Always answers Move on enter; dragOver decides whether the hovered node can take the
		// field.
		return DropAction.Move;
	}

	@Override
	public void dragExit(Component component) {
		target.endDrag();
		target = null;
	}

	/**
	 * Tests with a QuantizedField built from the field's default quantizer. An item qualifies only
	 * if its quantized value is non-null and none of the three reserved markers; a group uses the
	 * group-aware check. A null node, a missing field or a non-quantized category gives false.
	 */
	public static boolean canAccept(Transferable transferable, QNode node) {
		if (node != null) {
			QuantizedField field = getField(transferable).map(f -> new QuantizedField(f, (IQuantizer)f.getDefaultQuantizer().create())).orElse(null);
			if (field != null) {
				QInternalQuantizedCategory cat = node.getCategory().getInterface(QInternalQuantizedCategory.class);
				if (cat != null) {
					if (node instanceof QItem) {
						Object value = cat.getQuantizedItemValue((QItem)node);
						return value != null &&
								!Arrays.asList("__ALL__", "__NONE__", "__TOO_MANY__").contains(value) &&
								cat.canAddGroupingField(field, true);
					} else {
						return node instanceof QGroup && cat.canAddGroupingField((QGroup)node, field, true);
					}
				}
			}
		}
		return false;
	}

	@Override
	public DropAction dragOver(Transferable transferable, Component component, Point location, DropAction action) {
		// hover both updates the hover state and returns the node under the point, possibly null.
		QAxisNode<? extends QNode> currentNode = target.hover(location);
		if (currentNode != null && canAccept(transferable, currentNode.getNode())) {
			return DropAction.Move;
		}
		return DropAction.None;
	}

	/**
	 * Any exception from reading or casting the transfer data leaves fields null, so the result is
	 * empty; lists not of exactly one field are also empty.
	 */
	private static Optional<IAggregationField> getField(Transferable transferable) {
		FieldList fields = null;
		try {
			fields = (FieldList)transferable.getTransferData(QueryResultSpreadsheetDropTarget.AGGREGATION_FIELD_FLAVOR);
		} catch (Exception e) {
			// ignore any conversion exceptions
		}
		return Optional.ofNullable(fields).filter(f -> f.size() == 1).map(f -> f.get(0));
	}

	@Override
	public boolean drop(Transferable transferable, Component component, Point location, DropAction action) {
		QAxisNode<? extends QNode> axisNode = target.hover(location);
		QNode currentNode = (axisNode != null ? axisNode.getNode() : null);
		if (currentNode == null) {
			return false;
		}

		Optional<IAggregationField> transferField = getField(transferable);
		// Cancelability is read now, before the task starts; without a field it is false.
		boolean cancelable = transferField.map(IAggregationField::getSource).map(IAggregatedDataSource::isCancelable).orElse(false);

		// If setupQuantizer returns null, Optional.map yields empty, so the drop is refused with
		// false.
		Optional<QuantizedField> oqf = transferField.map(f -> IAggregatorSetupPanel.Utilities.setupQuantizer(target, f, null, true, true));
		if (!oqf.isPresent()) {
			return false;
		}
		oqf.ifPresent(qf -> AsyncUtilities.run(target, Messages.getString("QueryResultHeaderDropTarget.ProgressMessage"), new VoidAsyncTask() {
			@Override
			public void execute() throws Exception {
				// Runs through the spreadsheet's perform so the grouping change is one named
				// undoable operation.
				target.getSpreadsheet().perform(Messages.getString("QueryResultHeaderDropTarget.UndoName"), (VoidOperation)() ->
					addGroupingField(qf, currentNode, component));
			}

			@Override
			public void exception(Exception t) throws Exception {
				throw t;
			}

			@Override
			public boolean isCancelable() {
				return cancelable;
			}
		}));
		return true;
	}

	/**
	 * The category is tested again at drop time; a non-quantized category fails here as soon as
	 * cat is used. For an item with auto-summarize on, the user must confirm, and cancelling
	 * leaves the category untouched; otherwise the category's quantized field is rebuilt from the
	 * same field and quantizer before the grouping field is added.
	 */
	protected void addGroupingField(QuantizedField qf, QNode currentNode, Component component) {
		QInternalQuantizedCategory cat = currentNode.getCategory().getInterface(QInternalQuantizedCategory.class);
		if (currentNode instanceof QItem && cat.canAddGroupingField(qf, true)) {
			if (cat.getQuantizedField().isAutoSummarize()) {
				int returnVal = SOptionPane.showConfirmDialog(component, Messages.getString("QueryResultHeaderDropTarget.AutoSummarizeMessage"),
					Messages.getString("QueryResultHeaderDropTarget.WarningTitle"), JOptionPane.OK_CANCEL_OPTION);
				if (returnVal != JOptionPane.OK_OPTION) {
					return;
				}
				QuantizedField qField = cat.getQuantizedField();
				QuantizedField newField = new QuantizedField(qField.getField(), qField.getQuantizer(), false);
				cat.setQuantizedField(newField, true);
			}
			cat.addGroupingField(qf);
		}
		// Groups take the group-aware check and add the field under that group.
		if (currentNode instanceof QGroup && cat.canAddGroupingField((QGroup)currentNode, qf)) {
			cat.addGroupingField((QGroup)currentNode, qf);
		}
	}

	@Override
	public boolean dropActionChanged(Transferable transferable, Component component, Point location, DropAction action) {
		return false;
	}
	
}
