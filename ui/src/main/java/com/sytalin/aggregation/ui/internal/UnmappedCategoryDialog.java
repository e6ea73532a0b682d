/*
 * Shows a modal dialog before an import in which the user maps unmapped source categories. The
 * user picks one category as the data item category, or a new category, and picks a target item
 * for each remaining category. The constructor seeds the shared CategoriesMappingConfig with a
 * default item for every category. Each widget then reads and writes that config through small
 * getter and setter methods. Changing the data item category calls rebuildPanel, so the location
 * rows always cover exactly the categories that were not selected.
 */
package com.sytalin.aggregation.ui.internal;

import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataImportCategory;
import com.sytalin.aggregation.core.api.matrix.QImportLocation;
import com.sytalin.aggregation.core.iapi.CategoriesMappingConfig;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.subx.general.core.api.OperationCanceledException;
import com.subx.general.core.api.ReturnState;
import com.subx.general.core.api.property.IHasName;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.dialogs.DialogContentPane;
import com.subx.general.ui.iapi.dialogs.SubxDialog;
import com.subx.general.ui.iapi.widgets.CheckBox;
import com.subx.general.ui.iapi.widgets.ComboBox;
import com.subx.general.ui.iapi.widgets.ExplanationWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

/**
 * UI modal dialog for selecting mapping for source categories to aggregation matrix target categories, to be configured prior
 * an import operation.
 */
public class UnmappedCategoryDialog extends DialogContentPane {

	/**
	 * The dialog is created modal, so setVisible returns only once it closes. Any result other
	 * than OK throws OperationCanceledException, and this method never returns null on cancel.
	 */
	public static CategoriesMappingConfig showUnmappedCategoryDialog(JComponent frame, QAggregationMatrix matrix,
			List<QCategory> unmappedCategories) {
		SubxDialog dialog = SubxDialog.createDialog(frame, Messages.getString("UnmappedCategoryDialog.DialogTitle"),
				true);
		UnmappedCategoryDialog panel = new UnmappedCategoryDialog(dialog, matrix, unmappedCategories);
		dialog.setContentPane(panel);
		dialog.pack();
		dialog.centerToOwner();
		dialog.setVisible(true);
		if (dialog.getDialogState().result == ReturnState.State.OK) {
			return panel.configuration;
		}
		throw new OperationCanceledException();
	}

	// FIELDS
	private static String newCategory = Messages.getString("UnmappedCategoryDialog.NewCategory");
	/**
	 * Held by reference and used both for the location rows and for resolving names picked in the
	 * combo.
	 */
	private List<QCategory> nonImportCategories;
	/**
	 * Combo entries with the sentinel first, followed by the names of categories that are not
	 * import categories.
	 */
	private List<String> categoryOptions;
	protected CategoriesMappingConfig configuration;
	private UpdatablePanel importLocationPanel;

	private UnmappedCategoryDialog(SubxDialog dialog, QAggregationMatrix matrix, List<QCategory> categories) {
		super(dialog);
		setLayout(new MigLayout("insets dialog"));

		this.configuration = new CategoriesMappingConfig();

		// filter again any data category
		//
		nonImportCategories = categories;
		// Import categories cannot become the data item category, but they still receive a data
		// location in the loop below.
		categoryOptions = nonImportCategories.stream().filter(c -> c.getInterface(QDataImportCategory.class) == null)
				.map(IHasName.Single::getName).collect(Collectors.toList());
		categoryOptions.add(0, newCategory);

		// default locations
		//
		QImportLocation dl = matrix.getImportOptions().getDataLocation();
		// Default item per category: the matrix's import data location if it has one for the
		// category, otherwise the category's first item. With no data location at all, every
		// category gets its first item.
		for (QCategory cat : nonImportCategories) {
			QItem item = null;
			if (dl != null) {
				item = dl.getItemForCategory(cat);
			}
			if (item == null) {
				item = cat.getFirstItem();
			}
			configuration.setDataLocation(cat, item);
		}

		// create UI
		//
		JLabel label = new JLabel(Messages.getString("UnmappedCategoryDialog.DataCategoryLabel")); //$NON-NLS-1$
		add(label, "split");

		String message = "<html>" + Messages.getString("UnmappedCategoryDialog.DataCategoryTip"); //$NON-NLS-1$

		ExplanationWidget ew = new ExplanationWidget(() -> message);
		add(ew, "gap after 16");
		ComboBox<String> dataItemCatCombo = new ComboBox<String>(
				new ValueAction<String>(this::getDataItemCategory, this::setDataItemCategory)
						.setOptionsGetter(this::getDataItemCategoryOptions),
				true, false);
		add(dataItemCatCombo, "pushx, growx, wrap"); //$NON-NLS-1$
		// The keep-existing-items option only applies to an existing category, so it is enabled
		// only while a real data item category is chosen.
		add(new CheckBox(
				new ValueAction<Boolean>(Messages.getString("UnmappedCategoryDialog.RemoveItemsCheckBox"),
						configuration::isKeepExistingItemCategoryItems,
						configuration::setKeepExistingItemCategoryItems)
								.setEnabler(() -> configuration.getDataItemCategory() != null)),
				"spanx, wrap 10");

		importLocationPanel = new UpdatablePanel(new MigLayout("insets 0"));
		add(importLocationPanel, "spanx, grow, push, wrap 20"); //$NON-NLS-1$

		// Builds the initial location rows for whatever data item category the new configuration
		// holds.
		rebuildPanel();

		add(createOKCancelButtons(), "spanx, pushx, growx, wrap");

		update();
	}

	/**
	 * A null data item category is shown as the sentinel, matching what setDataItemCategory stores
	 * for it.
	 */
	String getDataItemCategory() {
		return (configuration.getDataItemCategory() != null) ? configuration.getDataItemCategory().getName()
				: newCategory;
	}

	void setDataItemCategory(String cat) {
		if (Objects.equals(cat, newCategory)) {
			configuration.setDataItemCategory(null);
		} else {
			// Resolves the chosen name to the first category with that name. A name with no match
			// also stores null, just like the sentinel.
			configuration.setDataItemCategory(nonImportCategories.stream()
					.filter(c -> c.getName().equals(cat)).findFirst().orElse(null));
		}
		// The selected category must drop out of the location rows and a previously selected one
		// must come back, so the panel is rebuilt on every change.
		rebuildPanel();
	}

	List<String> getDataItemCategoryOptions() {
		return categoryOptions;
	}

	QItem getItemForCategory(QCategory cat) {
		return configuration.getDataLocation(cat);
	}

	void setItemForCategory(QCategory cat, QItem item) {
		configuration.setDataLocation(cat, item);
	}

	/**
	 * Copies the category's items into a new list that serves as the row combo's options.
	 */
	List<QItem> getItems(QCategory cat) {
		return new ArrayList<QItem>(cat.getItems());
	}

	/**
	 * Data locations stay stored in the configuration across rebuilds, so switching the data item
	 * category back restores the earlier choices. Categories are compared by identity, not by
	 * name.
	 */
	private void rebuildPanel() {
		importLocationPanel.removeAll();

		QCategory selectedDataCategory = configuration.getDataItemCategory();
		List<QCategory> catsToConfig = nonImportCategories.stream().filter(cat -> cat != selectedDataCategory)
				.collect(Collectors.toList());
		// When the only category is the selected one, the panel stays empty and no instructions
		// are shown.
		if (!catsToConfig.isEmpty()) {
			importLocationPanel
					.add(new JLabel(Messages.getString("UnmappedCategoryDialog.DataLocationInstructions")), "spanx, wrap 10");
			for (QCategory cat : catsToConfig) {
				importLocationPanel.add(new JLabel(cat.getName()), "wmin 100");
				@SuppressWarnings("unchecked")
				ComboBox<QItem> itemCombo = new ComboBox<QItem>(new ValueAction<QItem>(() -> getItemForCategory(cat),
						itm -> setItemForCategory(cat, itm)).setOptionsGetter(() -> getItems(cat)));
				importLocationPanel.add(itemCombo, "growx, pushx, wrap 8"); //$NON-NLS-1$
			}
		}
		// Rows were removed and added after layout, so the component tree must be revalidated and
		// repainted.
		revalidate();
		repaint();
		importLocationPanel.update();
	}

}
