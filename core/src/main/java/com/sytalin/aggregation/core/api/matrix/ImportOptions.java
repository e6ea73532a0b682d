package com.sytalin.aggregation.core.api.matrix;

import com.sytalin.aggregation.core.api.XDataNavPreferences;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAggregationMatrix;
import com.sytalin.aggregation.core.internal.matrix.AggregationMatrix;
import com.sytalin.aggregation.core.internal.matrix.ImportLocation;
import com.sytalin.dirtycells.core.api.IHasTrackedCells;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QNodeCoordinate;
import com.subx.general.core.api.SubxPublicCloneable;
import com.subx.general.core.api.change.ValueChange;
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.INotifier;
import com.subx.general.core.api.notification.IndirectNotifier;
import com.subx.general.core.api.xml.AbstractXMLable;
import com.subx.general.core.api.xml.IXMLReadNotify;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.api.xml.XMLTagFactory;
import com.subx.general.core.iapi.xml.XMLObjectTag;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The options controlling how an aggregation matrix imports and updates its data.
 */
public class ImportOptions extends AbstractXMLable implements INotifier, SubxPublicCloneable, IXMLReadNotify {

    /**
     * updateNeeded is true when the change affects the imported data (update behavior, data
     * location) and false for display or editing options.
     */
    public interface Listener extends IListener {
        default void importOptionChanged(ImportOptions sender, boolean updateNeeded) {
        }
    }

    /**
     * Callback receiving the start and end offsets of an invalid category name within the label.
     */

    public interface IndexConsumer {
        public void accept(int startIndex, int endIndex);
    }

    // the options the user selected on how to update the dataset

    private UpdateBehavior updateBehavior = XDataNavPreferences.getPreferences().getDefaultUpdateBehavior();

    public UpdateBehavior getUpdateBehavior() {
        return updateBehavior;
    }

    /**
     * An equal value returns without posting a change or notifying; the other setters post and
     * notify even when nothing changes.
     */
    public void setUpdateBehavior(UpdateBehavior behavior) {
        if (Objects.equals(updateBehavior, behavior))
            return;
        ValueChange.post(updateBehavior, behavior, v -> updateBehavior = v);
        notifyChanged(true);
    }

    private boolean hideItemCategory;

    public boolean isHideItemCategory() {
        return hideItemCategory;
    }

    public void setHideItemCategory(boolean hideItemCategory) {
        ValueChange.post(this.hideItemCategory, hideItemCategory, v -> this.hideItemCategory = v);
        notifyChanged(false);
    }

    // True if we can edit the source data of our aggregation matrix through the aggregation matrix itself. This
    // defaults to being OFF for an import matrix being created currently, and is ON for import matrices loaded from a
    // serialized model

    private boolean allowImportCellEdit;

    /**
     * Helper used in reading XML
     */
    public void willReadXML() {
        // mark all aggregation matrices that are "old", i.e. loaded from XML,
        // as allowing item editing. Default is off for new ones.
        allowImportCellEdit = true;
    }

    public boolean isAllowImportCellEdit() {
        return allowImportCellEdit;
    }

    /**
     * Turn on or off support for editing cell data through this aggregation matrix. Turning off will prevent the user
     * from editing existing cell data. This can have the side effect of allowing a matrix to stop keeping track of its
     * dirty cells, so it should be done thoughtfully
     * 
     * @param allowCellEdit
     */
    public void setAllowImportCellEdit(boolean allowCellEdit) {
        // While unlinked only the flag changes; setMatrix turns tracking on later if the flag is
        // set.
        ValueChange.post(this.allowImportCellEdit, allowCellEdit, v -> allowImportCellEdit = v);
        // turn cell tracking on when editing is allowed, and off when it is not and no dirty cells remain
        if (parent != null) {
            IHasTrackedCells trackedCells = parent.getMatrix().getInterface(IHasTrackedCells.class);
            if (allowCellEdit) {
                trackedCells.setCellTrackingEnabled(true);
            } else if (!trackedCells.hasDirtyCells()) {
                trackedCells.setCellTrackingEnabled(false);
            }
        }
        notifyChanged(false);
    }

    // --------------------------------------------------------------------------

    // --------------------------------------------------------------------------
    // These options are stored on the aggregation matrix and only reflected here.
    // The append rows option is stored on the row category directly.
    public boolean isAppendRows() {
        // With no parent or no row category this reads false, and setting it is ignored.
        if (parent == null || parent.getRowCategory() == null)
            return false;
        return parent.getRowCategory().isAppendRows();
    }

    public void setAppendRows(boolean appendRows) {
        // do nothing if there's no rowcategory
        if (parent == null || parent.getRowCategory() == null)
            return;
        parent.getRowCategory().setAppendRows(appendRows);
    }

    /**
     * Are we using a historical category for the matrix?
     * 
     * @return true if using a history category
     */
    public boolean isUseHistoryCategory() {
        // False while unlinked.
        return Optional.ofNullable(parent).flatMap(QInternalAggregationMatrix::getHistoryCategory).isPresent();
    }

    // the Master Matrix
    private QInternalAggregationMatrix parent;

    public ImportOptions() {
    }

    /**
     * Ignored when the matrix is already the parent or has no data source; a null matrix is not
     * allowed. On first link an empty ImportLocation is created, and the location is bound to the
     * matrix only if it has none yet.
     */
    public void setMatrix(QInternalAggregationMatrix matrix) {
        if (parent == matrix || matrix.getDataSource() == null) {
            return;
        }
        ValueChange.post(parent, matrix, v -> parent = v);
        if (dataCoordinate == null) {
            ValueChange.post(null, new ImportLocation(), v -> dataCoordinate = v);
        }
        if (dataCoordinate.getMatrix() == null) {
            ValueChange.post(null, matrix, dataCoordinate::setMatrix);
        }

        // Assign this matrix to this aggregation matrix and turn on cell tracking if its enabled for that
        if (this.allowImportCellEdit) {
            // Linking only turns tracking on; it never turns it off.
            IHasTrackedCells trackedCells = parent.getMatrix().getInterface(IHasTrackedCells.class);
            trackedCells.setCellTrackingEnabled(true);
        }
    }

    /**
     * The location is unbound from the matrix and dropped before the parent is cleared; does
     * nothing while unlinked.
     */
    public void unlink() {
        if (parent != null) {
            if (dataCoordinate != null) {
                ValueChange.post(parent, null, v -> dataCoordinate.setMatrix(v));
                ValueChange.post(dataCoordinate, null, v -> dataCoordinate = v);
            }
            ValueChange.post(parent, null, v -> parent = v);
        }
    }

    // The Coordinate of the First Cell of the Data Set.
    private ImportLocation dataCoordinate;

    /**
     * Is this <code>ImportOptions</code> linked to a data location that is valid in the underlying matrix?
     * 
     * @return
     */
    public boolean hasValidDataLocation() {
        return dataCoordinate != null && dataCoordinate.isValid();
    }

    /**
     * Get the location of the first data value in the data set.
     * 
     */
    public QImportLocation getDataLocation() {
        return dataCoordinate;
    }

    /**
     * Set the location of the first data value in the data set. Its an error to call this method if the options are
     * not connected to a matrix, or with a location from another matrix.
     * 
     * @param coord
     */

    public void setDataLocation(QImportLocation coord) {
        // Requires a linked parent and a location from the same underlying matrix; setMatrix
        // creates dataCoordinate when it links a parent.
        if (parent == null) {
            throw new RuntimeException("Cannot set a data location on a disconnected option set");
        }
        if (coord.getMatrix().getMatrix() != parent.getMatrix()) {
            throw new RuntimeException("Cannot set a data location with a coordinate from another matrix");
        }
        if (!dataCoordinate.isSameAs(coord)) {
            // Ranges are cleared only when the location actually changes.
            parent.clearDataRangesIfDesired();
            // The parent is captured now so the change binds the new location to this matrix.
            QAggregationMatrix matrix = parent;
            ValueChange.post(dataCoordinate, coord, v -> {
                // The old location is unbound before the new one takes its place; coord must be an
                // ImportLocation.
                dataCoordinate.setMatrix(null);
                ((ImportLocation) v).setMatrix(matrix);
                dataCoordinate = (ImportLocation) v;
            });
            notifyChanged(true);
        }
    }

    /**
     * For a category that uniquely identifies a row, select some item in that category to determine the new item in that
     * category from which to base the start of the data for the new data range.
     * 
     * @param item
     */
    // TODO - how is the user supposed to know how deep which dimension's items will nest / whether the masks need tuned
    // to make the data well placed
    public void setDataLocationForCategory(QItem item) {
        // Does nothing while unlinked; a null item, or one whose category is not a non-import
        // category, throws.
        if (parent == null) {
            return;
        }

        if (item == null || !parent.isNonImportCategory(item.getCategory())) {
            throw new RuntimeException(
                    "setDataLocationForCategory() must be called with a valid item on a non-import category in the matrix");
        }

        // this function is only for leaf categories with items selected, so we can abuse setting the item directly
        // here.
        dataCoordinate.setItem(item, false);
        notifyChanged(true);
    }

    /**
     * Update the data location in the case of a category put on the matrix.
     * 
     * @param cat
     */
    public void updateDataLocation(QCategory cat) {
        // Does nothing while unlinked; the category must be on the parent matrix, and the parent
        // must be an AggregationMatrix for the cache clear.
        if (parent == null) {
            return;
        }

        if (!parent.getMatrix().getCategories().contains(cat)) {
            throw new RuntimeException("updateDataLocation() must be called for a category in the parent matrix");
        }

        dataCoordinate.updateDataLocation(cat);
        ((AggregationMatrix) parent).clearWarningCache();
    }

    // --------------------------------------------------------------------------
    // Persistence
    // --------------------------------------------------------------------------

    private static final XMLTag sUpdateBehaviorTag = XMLTagFactory.createEnumTag("updateBehavior",
            UpdateBehavior.class);

    private static final XMLTag IMPORT_LOCATION_TAG = XMLTagFactory.createObjectTag("importLocation",
            ImportLocation.class, false);

    private static final XMLTag HIDE_ITEM_CATEGORY_TAG = XMLTagFactory.createBooleanTag("hideItemCategory", false);

    private static final XMLTag ALLOW_CELL_EDIT_TAG = XMLTagFactory.createBooleanTag("allowCellEdit");

    /**
     * Older location format, still listed so old files load; it is converted to an ImportLocation
     * on read, and getXMLTagValue has no branch for it.
     */
    private static final XMLTag sDataCoordinateTag = XMLObjectTag
            .createObjectTag("dataLocation", QNodeCoordinate.cFactory).deprecate();

    @Override
    public List<XMLTag> getXMLTags() {
        List<XMLTag> tags = super.getXMLTags();
        tags.add(sUpdateBehaviorTag);
        tags.add(IMPORT_LOCATION_TAG);
        tags.add(HIDE_ITEM_CATEGORY_TAG);
        tags.add(ALLOW_CELL_EDIT_TAG);
        tags.add(sDataCoordinateTag);

        return tags;
    }

    @Override
    public Object getXMLTagValue(XMLTag tag) throws InvalidTagException {
        if (tag == sUpdateBehaviorTag) {
            return updateBehavior;
        } else if (tag == IMPORT_LOCATION_TAG) {
            return dataCoordinate;
        } else if (tag == HIDE_ITEM_CATEGORY_TAG) {
            return hideItemCategory;
        } else if (tag == ALLOW_CELL_EDIT_TAG) {
            return allowImportCellEdit;
        }
        return super.getXMLTagValue(tag);
    }

    /**
     * Fields are set directly, without posting changes or notifying, and a loaded location is not
     * bound to a matrix until setMatrix runs.
     */
    @Override
    public void setXMLTagValue(XMLTag tag, Object value) throws InvalidTagException {
        if (tag == sUpdateBehaviorTag) {
            updateBehavior = (UpdateBehavior) value;
        } else if (tag == IMPORT_LOCATION_TAG) {
            dataCoordinate = (ImportLocation) value;
        } else if (tag == sDataCoordinateTag) { // support deserializing the older data location format
            dataCoordinate = new ImportLocation((QNodeCoordinate) value);
        } else if (tag == HIDE_ITEM_CATEGORY_TAG) {
            hideItemCategory = (boolean) value;
        } else if (tag == ALLOW_CELL_EDIT_TAG) {
            allowImportCellEdit = (boolean) value;
        } else {
            super.setXMLTagValue(tag, value);
        }
    }

    // --------------------------------------------------------------------------

    // --------------------------------------------------------------------------
    // Notification
    // --------------------------------------------------------------------------

    private IndirectNotifier notifier = new IndirectNotifier();

    public boolean addListener(IListener listener) {
        return notifier.addListener(listener);
    }

    public boolean removeListener(IListener listener) {
        return notifier.removeListener(listener);
    }

    /**
     * Calls the registered ImportOptions.Listener instances.
     */
    public void notifyChanged(boolean updateNeeded) {
        for (Listener listener : notifier.getListenerArray(Listener.class)) {
            listener.importOptionChanged(this, updateNeeded);
        }
    }

    // --------------------------------------------------------------------------
    // Clone
    // --------------------------------------------------------------------------

    @Override
    public ImportOptions clone() {
        return clone(true);
    }

    /**
     * Shallow copy with its own notifier and no parent, so listeners are not shared and the copy
     * must be linked with setMatrix. The location is cloned or, when cloneDataLocation is false,
     * dropped.
     */
    public ImportOptions clone(boolean cloneDataLocation) {
        try {
            ImportOptions clone = (ImportOptions) super.clone();
            clone.notifier = new IndirectNotifier();
            if (dataCoordinate != null) {
                clone.dataCoordinate = cloneDataLocation ? dataCoordinate.clone() : null;
            }
            clone.parent = null;
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    // --------------------------------------------------------------------------

}
