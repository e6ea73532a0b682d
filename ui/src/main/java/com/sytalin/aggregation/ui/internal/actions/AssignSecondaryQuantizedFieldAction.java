/*
 * Toggles a secondary quantized field on a quantized category when the aggregation matrix reads
 * from a different data source than the category. Setting it true checks that field rendezvous is
 * supported and collects the data source fields that can rendezvous with the category's field. It
 * then asks the user to pick one in a modal ListPanel and runs the link as an async operation.
 * Setting it false removes the matrix's secondary field the same way. getValue reports true when
 * the category's field already comes from the matrix's data source or a secondary field exists for
 * this matrix. isEnabled and setValue apply the same source and modifiability guard.
 */
package com.sytalin.aggregation.ui.internal.actions;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.core.iapi.AggregationUtils;
import com.sytalin.aggregation.core.internal.matrix.AggregationMatrix;
import com.sytalin.aggregation.core.internal.matrix.AllRowsCategory;
import com.sytalin.aggregation.core.internal.matrix.QuantizedCategory;
import com.sytalin.aggregation.core.internal.sql.SQLMultiplePrimaryKeyField;
import com.sytalin.core.api.grid.range.QProjectionCategory;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.sytalin.ui.api.general.QActionUtils;
import com.sytalin.ui.iapi.actions.ActionUtilities;
import com.subx.general.core.api.ReturnState;
import com.subx.general.data.core.api.IField;
import com.subx.general.ui.api.actions.AbstractContextInspectorAction;
import com.subx.general.ui.api.actions.context.IActionContext;
import com.subx.general.ui.api.async.AsyncUtilities;
import com.subx.general.ui.api.async.IAsyncTask;
import com.subx.general.ui.api.async.VoidAsyncTask;
import com.subx.general.ui.api.swing.SOptionPane;
import com.subx.general.ui.api.widgets.DialogState;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.dialogs.DialogContentPane;
import com.subx.general.ui.iapi.dialogs.SubxDialog;
import com.subx.general.ui.iapi.widgets.ComboBox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Action to set/clear a secondary quantized field to a quantized category.
 */
public class AssignSecondaryQuantizedFieldAction extends AbstractContextInspectorAction<Boolean> {

	@Override
	public Boolean getValue(IActionContext context) {
		// Reads the toggle state, which is false whenever the target, category or matrix is
		// missing.
		QProjectionCategory pCat = getTarget(context);
		if (pCat != null) {
			QuantizedCategory cat = (QuantizedCategory) getQuantizedCategory(pCat);
			QAggregationMatrix matrix = getAggregationMatrix(pCat);
			if (cat != null && matrix != null) {
				return cat.getQuantizedField().getField().getSource() == matrix.getDataSource()
						|| cat.getQuantizedField(matrix) != null;
			}
		}
		return false;
	}

	@Override
	public void setValue(IActionContext context, Boolean value) {
		QProjectionCategory pCat = getTarget(context);
		if (pCat != null) {
			QuantizedCategory cat = (QuantizedCategory) getQuantizedCategory(pCat);
			AggregationMatrix matrix = (AggregationMatrix) getAggregationMatrix(pCat);

			// don't bother to handle this if we're actually in the data source defining the quantized field,
			// or if the aggregation can't be modified
			//
			if (matrix == null || matrix.getDataSource() == null || matrix.getDataSource() == cat.getDataSource()
					|| !matrix.canModifyAggregation()) {
				return;
			}

			QModelDocumentFrame frame = QActionUtils.cInstance.getModelFrame(context);
			Component component = QActionUtils.cInstance.getComponent(context);
			if (value) {
				// Only the first matching reason is shown, checked in this order: groupings, item
				// descriptor fields, a multiple primary key field, then a general message.
				if (!AggregationUtils.supportsRendezvousOfFields(cat)) {
					String message;

					if (!cat.getGroupings().isEmpty()) {
						message = Messages.getString("AssignSecondaryQuantizedFieldAction.GroupsUnsupportedMsg"); //$NON-NLS-1$
					} else if (!cat.getItemDescriptorFields().isEmpty()) {
						message = Messages.getString("AssignSecondaryQuantizedFieldAction.ItemDescriptiorUnsupportedMsg"); //$NON-NLS-1$
					} else if (cat.getQuantizedField().getField() instanceof SQLMultiplePrimaryKeyField) {
						message = Messages.getString("AssignSecondaryQuantizedFieldAction.MultipleKeyWarning"); //$NON-NLS-1$
					} else {
						message = Messages.getString("AssignSecondaryQuantizedFieldAction.GeneralUnsupportedMsg"); //$NON-NLS-1$
					}
					SOptionPane.showMessageDialog(component, message,
							Messages.getString("AssignSecondaryQuantizedFieldAction.UnsupportedTitle"), //$NON-NLS-1$
							JOptionPane.ERROR_MESSAGE);
					return;
				}

				// select the source secondary field that matches the primary field in some way
				//
				IAggregationField fld = cat.getQuantizedField().getField();
				// Candidates come from the matrix's data source table, not from the category's
				// source.
				List<IAggregationField> fields = matrix.getDataSource().getTable().getAvailableFields().stream()
						.filter(f -> AggregationUtils.canRendezvousFields(fld, f)).collect(Collectors.toList());
				// No candidate ends the action silently; isEnabled normally keeps it disabled in
				// this case.
				if (fields.isEmpty()) {
					return;
				}

				// Preselects the data source table's field that has the primary field's name. A
				// null result means the user cancelled.
				IAggregationField field = selectField(ActionUtilities.getModelFrame(context), fields,
						matrix.getDataSource().getTable().getField(fld.getName()));
				if (field != null) {
					// @formatter:off
					AsyncUtilities.runInOperation(component, Messages.getString("AssignSecondaryQuantizedFieldAction.OperationName"), frame, //$NON-NLS-1$
							(IAsyncTask) VoidAsyncTask.create(()-> {
									// Order matters: the secondary field is added first, then all
									// rows are dropped so the dimension is rebuilt from the new
									// field.
									cat.addSecondaryField(matrix.getMatrix(), field);
									matrix.removeAllRowsPreemptively();
									matrix.updateDimension(cat);
								}));
					// @formatter:on
				}
			} else {
				QuantizedField fld = cat.getQuantizedField(matrix);
				if (fld != null) {
					// @formatter:off
					AsyncUtilities.runInOperation(component, Messages.getString("AssignSecondaryQuantizedFieldAction.ClearOperationName"), frame, //$NON-NLS-1$
							(IAsyncTask) VoidAsyncTask.create(()-> {
									// Data ranges are cleared before the secondary field is
									// removed and the dimension updated.
									matrix.clearDataRangesIfDesired();
									cat.removeSecondaryField(matrix);
									matrix.updateDimension(cat);
								}));
					// @formatter:on
				}
			}
		}
	}

	/**
	 * The async operation handles the changes itself, so the action is not wrapped in a
	 * transaction.
	 */
	public boolean runInTransaction() {
		return false;
	}

	/**
	 * setValue must run synchronously because it shows the modal field selection dialog.
	 */
	public boolean runSynchronously() {
		return true;
	}

	/**
	 * Returns the chosen field on OK. Otherwise it returns null, and canPerformOKAction rules out
	 * OK while no field is chosen.
	 */
	private IAggregationField selectField(QModelDocumentFrame modelFrame, List<IAggregationField> fields,
			IAggregationField initial) {
		SubxDialog dialog = SubxDialog.createDialog(modelFrame.getFrame(),
				Messages.getString("AssignSecondaryQuantizedFieldAction.SelectFieldTitle"), true); //$NON-NLS-1$
		DialogState dialogState = dialog.getDialogState();
		ListPanel comp = new ListPanel(fields, initial);
		dialog.getContentPane().add(comp, BorderLayout.CENTER);
		// The panel gets its dialog only after it has been added as content.
		comp.setDialog(dialog);
		dialog.pack();
		dialog.centerToOwner();
		dialog.setVisible(true);
		return dialogState.result == ReturnState.State.OK ? comp.value : null;
	}

	/**
	 * Uses the same guard as setValue, plus two more conditions: all-rows categories are excluded,
	 * and at least one rendezvous candidate must exist.
	 */
	protected boolean isEnabled(IActionContext context) {
		QProjectionCategory pCat = getTarget(context);
		if (pCat != null) {
			QuantizedCategory cat = (QuantizedCategory) getQuantizedCategory(pCat);
			if (cat != null && !((Object) cat instanceof AllRowsCategory)) {
				QAggregationMatrix matrix = getAggregationMatrix(pCat);

				// don't bother to handle this if we're actually in the data source defining the quantized field,
				// or if the aggregation can't be modified
				//
				if (matrix != null && matrix.getDataSource() != null && matrix.getDataSource() != cat.getDataSource()
						&& matrix.canModifyAggregation()) {
					IAggregationField fld = cat.getQuantizedField().getField();
					List<IAggregationField> fields = matrix.getDataSource().getTable().getAvailableFields().stream()
							.filter(f -> AggregationUtils.canRendezvousFields(fld, f)).collect(Collectors.toList());
					return fields.size() > 0;
				}
			}
		}
		return false;
	}

	protected QProjectionCategory getTarget(IActionContext context) {
		return context.getInterface(QProjectionCategory.class);
	}

	protected QAggregationMatrix getAggregationMatrix(QProjectionCategory pCat) {
		if (pCat != null && pCat.getProjection() != null) {
			// Returns null when the target or its projection is missing.
			return QAggregationMatrix.getAggregationMatrix(pCat.getProjection().getMatrix());
		}
		return null;
	}

	protected QQuantizedCategory getQuantizedCategory(QProjectionCategory pCat) {
		if (pCat != null) {
			// Yields null when the category does not offer the quantized interface.
			return pCat.getCategory().getInterface(QQuantizedCategory.class);
		}
		return null;
	}

	/**
	 * Content pane that edits a single field choice through a combo over the candidate list.
	 */
	private static class ListPanel extends DialogContentPane {
		IAggregationField value;

		ListPanel(List<IAggregationField> fields, IAggregationField initial) {

			// The initial value is stored as given, even when it is null or not in the list.
			this.value = initial;

			JPanel innerPanel = new JPanel(new MigLayout("insets dialog, gapy 6"));

			// @formatter:off
			ValueAction<IAggregationField> action = new ValueAction<IAggregationField>(
					()-> this.value,
					v -> value = v)
				.setOptionsGetter(()-> fields);
			ComboBox<IAggregationField> listWidget = new ComboBox<IAggregationField>(action, false);
			// Combo entries show each field's label.
			listWidget.setLabelProvider(IField::getLabel);
			// @formatter:on

			JLabel label = new JLabel(Messages.getString("AssignSecondaryQuantizedFieldAction.Instructions")); //$NON-NLS-1$
			label.setFont(label.getFont().deriveFont(12f));
			innerPanel.add(label, "wrap"); //$NON-NLS-1$
			innerPanel.add(listWidget, "growx, pushx, wrap"); //$NON-NLS-1$

			add(innerPanel, BorderLayout.CENTER);
			add(createButtonPanel(), BorderLayout.SOUTH);
			update();
		}

		/**
		 * OK is blocked until a field is chosen.
		 */
		public boolean canPerformOKAction() {
			return value != null;
		}

	}
}
