package com.sytalin.aggregation.core.api.matrix;

import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.subx.general.core.api.SubxPublicCloneable;
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.INotifier;
import com.subx.general.core.api.region.XCoordinate;

/**
 * Where an import's data set starts in an aggregation matrix. ImportOptions compares locations
 * with isSameAs rather than equals, rejects a location from another matrix, and clones the
 * location when copying options.
 */
public interface QImportLocation extends SubxPublicCloneable, INotifier{
	/**
	 * Checks validity of current import location.
	 * @return true if everything is okay
	 */
	abstract public boolean isValid();

	/**
	 * Get matrix import location exists in.
	 * @return matrix, null if location isn't properly initialized
	 */
	abstract public QAggregationMatrix getMatrix();
	
	/**
	 * Get the tooltip that should appear if the label cannot be shown (e.g. not enough screen real estate)
	 * @return tooltip
	 */
	abstract public String getTooltip();


	/**
	 * Get location label for user,
	 *
	 * @param defaultLabel label to use if no adjustments required
	 * @return label
	 */
	abstract public String getLabel(String defaultLabel);

	/**
	 * Picks correct validity checker for each category and executes it on correct indexed values.
	 * Matrix with initialized import location has to have the same number of indices and categories.
	 * Keeping this rule guarantees correct checks.
	 * @param delimiter the text that joins the categories' names in the label
	 * @param consumer receives the start and end of each invalid name in the label
	 */
	abstract public void getInvalidIndices(String delimiter, ImportOptions.IndexConsumer consumer);

	/**
	 * Returns this instance's coordinate.
	 * @return coordinate, null if not properly initialized
	 */
	abstract public XCoordinate.Mutable getCoordinate();

	/**
	 * Get item on matrix coordinates for corresponding model category.
	 * @param cat model category
	 * @return item object
	 */
	abstract public QItem getItemForCategory(QCategory cat);


	/**
	 * Checks for equality with a given type
	 *
	 * @param other ImportLocation to compare against
	 * @return true if this one is the same as the other one
	 */
	abstract public boolean isSameAs(QImportLocation other);

	/**
	 * Listener for QImportLocation instances.
	 */
	public interface Listener extends IListener {

		/**
		 * Called when the name of the import location has changed
		 * @param sender import location.
		 */
		public default void nameChanged(QImportLocation sender){}
		/**
		 * Called when validity of import location has changed
		 * @param sender import location.
		 */
		public default void validityChanged(QImportLocation sender){}
		/**
		 * Called when related value in matrix changes.
		 * @param sender import location.
		 */
		public default void valueChanged(QImportLocation sender){}
	}
}
