/*
 * Records, for each non-import category of an aggregation matrix, which item an import is aimed
 * at, and keeps that choice up to date as the matrix changes. Explicit choices live in a map from
 * category to target. A category with no entry falls back to a default target that follows the
 * category's first item. A matrix listener turns targets invalid when their item dies and valid
 * again when a matching name reappears, and every change is reported to QImportLocation listeners
 * and to the matrix's import options. The matrix must be set before most methods run, since they
 * dereference it; XML reading stores category-to-name pairs and resolves them once reading
 * finishes.
 */
package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.api.matrix.ImportOptions;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QImportLocation;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAggregationMatrix;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QNode;
import com.sytalin.engine.api.QNodeCoordinate;
import com.sytalin.engine.iapi.NameQuoter;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.sytalin.engine.iapi.QInternalModel;
import com.sytalin.engine.internal.coordinate.NodeCoordinate;
import com.subx.general.core.api.change.ValueChange;
import com.subx.general.core.api.factory.IFactory;
import com.subx.general.core.api.notification.AbstractNotifier;
import com.subx.general.core.api.notification.WeakReferenceListener;
import com.subx.general.core.api.region.XCoordinate;
import com.subx.general.core.api.xml.IXMLReadNotify;
import com.subx.general.core.api.xml.IXMLable;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.api.xml.XMLTagFactory;
import com.subx.general.core.iapi.change.ChangeMap;
import com.subx.general.core.iapi.util.ObjectUtilities;
import com.subx.general.core.iapi.xml.XMLObjectTag;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class ImportLocation extends AbstractNotifier implements IXMLable, IXMLReadNotify, QImportLocation {
    /**
     * Null until setMatrix runs; isValid, listen, unlisten, updateDataLocation and
     * getInvalidIndices check for null, but most other methods assume it is set.
     */
    private QInternalAggregationMatrix matrix;

    /**
     * Three implementations: an explicit live item, the category default, and an unresolved name.
     * The default hooks do nothing, so callers can invoke them on any target without checking its
     * kind.
     */
    private static interface Target {
        boolean isValid();
        String getName();
        QItem getItem();
        QCategory getCategory();

        default void attemptToValidate() {}
        default void invalidateIfNeeded(QCategory cat) {}
    }

    /**
     * Always reports valid; it stays in the map only until invalidateIfNeeded finds its item no
     * longer alive.
     */
    private class ItemTarget implements Target {
        private QItem item;

        public ItemTarget(QItem item) {
            this.item = item;
        }

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public String getName() {
            return item.getMinimalName(matrix.getMatrix(), true);
        }

        @Override
        public QItem getItem() {
            return item;
        }

        @Override
        public QCategory getCategory() {
            return item.getCategory();
        }

        @Override
        public void invalidateIfNeeded(QCategory cat) {
            if (!item.isAlive()) {
                map.put(cat, new InvalidTarget(getName(), cat));
                notifyValidityChange();
            }
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((item == null) ? 0 : item.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            ItemTarget other = (ItemTarget) obj;
            // Identity comparison: two targets are equal only if they hold the very same item
            // object, which isSameAs relies on.
            return item == other.item;
        }
    }

    /**
     * Never stored in the map; get creates one on demand, so an instanceof DefaultTarget check
     * means the category has no explicit entry.
     */
    private class DefaultTarget implements Target {
        private QCategory cat;

        public DefaultTarget(QCategory cat) {
            this.cat = cat;
        }

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public String getName() {
            return getItem().getMinimalName(matrix.getMatrix(), true);
        }

        @Override
        public QItem getItem() {
            // Re-read on each call, so the target silently follows whatever item is currently
            // first; moves or removals at index 0 therefore change the value.
            return cat.getFirstItem();
        }

        @Override
        public QCategory getCategory() {
            return cat;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((cat == null) ? 0 : cat.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            DefaultTarget other = (DefaultTarget) obj;
            // Category identity alone decides equality, so the fresh instances made by each get
            // call compare equal.
            return cat == other.cat;
        }
    }

    private class InvalidTarget implements Target {
        private String name;
        private QCategory cat;

        public InvalidTarget(String name, QCategory cat) {
            this.name = name;
            this.cat = cat;
        }

        @Override
        public boolean isValid() {
            return false;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public QItem getItem() {
            return null;
        }

        @Override
        public QCategory getCategory() {
            return cat;
        }

        @Override
        public void attemptToValidate() {
            QItem item = (QItem) matrix.getMatrix().getNodeNamed(NameQuoter.dequote(name));
            if (item != null && item.getCategory() == cat) {
                map.put(cat, new ItemTarget(item));
                notifyValidityChange();
            }
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((cat == null) ? 0 : cat.hashCode());
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            InvalidTarget other = (InvalidTarget) obj;
            return cat == other.cat && name.equals(other.name);
        }
    }

    /**
     * Values are only ItemTarget or InvalidTarget; every put in this class stores one of those
     * two.
     */
    private ChangeMap<QCategory, Target> map = ChangeMap.create();

    /**
     * Held in a field so the adapter stays reachable as long as this location, and so listen and
     * unlisten build their wrappers around the same object.
     */
    private QInternalMatrix.Listener matrixListener;

    public ImportLocation() {
        createListeners();
    }

    public ImportLocation(QAggregationMatrix matrix) {
        createListeners();
        // Hands the matrix to setMatrix through ValueChange.post with null as the previous value.
        ValueChange.post(null, matrix, this::setMatrix);
    }

    public ImportLocation(QNodeCoordinate toCopy) {
        createListeners();
        // An invalid coordinate leaves the matrix unset and the map empty. Otherwise each item of
        // the coordinate becomes an explicit target keyed by its own category.
        if (toCopy.isValid()) {
            ValueChange.post(null, QAggregationMatrix.getAggregationMatrix(toCopy.getMatrix()), this::setMatrix);
            for (QItem item : ((NodeCoordinate) toCopy).getItems()) {
                map.put(item.getCategory(), new ItemTarget(item));
            }
        }
    }

    public void setMatrix(QAggregationMatrix matrix) {
        // Detach from the old matrix before switching, otherwise the old matrix would keep calling
        // back into this location.
        unlisten();
        this.matrix = (QInternalAggregationMatrix) matrix;
        listen();
    }

    public void setItem(QItem item, boolean notify) {
        // Items of import categories are ignored. The previous item comes from get, so choosing
        // the current first item of a category with no entry changes nothing: it stays a
        // DefaultTarget and no notification fires.
        if (matrix.isNonImportCategory(item.getCategory())) {
            QItem previousItem = get(item.getCategory()).getItem();
            if (previousItem != item) {
                map.put(item.getCategory(), new ItemTarget(item));
                if (notify) {
                    notifyValueChange();
                }
            }
        }
    }

    protected void createListeners() {
        // The adapter reads this location's map and matrix through the outer instance, which is
        // why clone must build a new one.
        matrixListener = new QInternalMatrix.ListenerAdapter() {
            @Override
            public void willRemoveFromModel(QInternalMatrix sender, QInternalModel model) {
                unlisten();
            }

            @Override
            public void categoryDidRemove(QMatrix sender, QCategory category, int axis) {
                if (matrix.isNonImportCategory(category)) {
                    // A new non-import category gains an implicit DefaultTarget, so only listeners
                    // are told; nothing is stored.
                    map.remove(category);
                    notifyValueChange();
                }
            }

            @Override
            public void categoryDidAdd(QMatrix sender, QCategory category, int axis) {
                if (matrix.isNonImportCategory(category)) {
                    notifyValueChange();
                }
            }

            @Override
            public void itemsDidAdd(QMatrix sender, QCategory category, int offset, int count) {
                get(category).attemptToValidate();
            }

            @Override
            public void itemsDidRemove(QMatrix sender, QCategory category, int offset, int count) {
                if (matrix.isNonImportCategory(category)) {
                    get(category).invalidateIfNeeded(category);
                    if (offset == 0 && get(category) instanceof DefaultTarget) {
                        notifyValueChange();
                    }
                }
            }

            @Override
            public void itemsWillMove(QMatrix sender, QCategory category, int from, int to, int count) {
                // Gives the matrix a chance to clear data ranges before a move that touches index
                // 0 changes which item a default target points at.
                if (matrix.isNonImportCategory(category) && (from == 0 || to == 0) && get(category) instanceof DefaultTarget) {
                    matrix.clearDataRangesIfDesired();
                }
            }

            @Override
            public void itemsDidMove(QMatrix sender, QCategory category, int from, int to, int count) {
                if (matrix.isNonImportCategory(category) && (from == 0 || to == 0) && get(category) instanceof DefaultTarget) {
                    notifyValueChange();
                }
            }

            @Override
            public void nodeMinimalNameDidChange(QMatrix sender, QNode node, String oldMinimalName, String newMinimalName) {
                get(node.getCategory()).attemptToValidate();
                if (node == get(node.getCategory()).getItem()) {
                    for (QImportLocation.Listener listener : getListenerArray(QImportLocation.Listener.class)) {
                        listener.nameChanged(ImportLocation.this);
                    }
                }
            }
        };
    }

    public void listen() {
        if (matrix != null) {
            matrix.getMatrix().addListener(WeakReferenceListener.create(matrixListener));
        }
    }

    public void unlisten() {
        if (matrix != null) {
            matrix.getMatrix().removeListener(WeakReferenceListener.create(matrixListener));
        }
    }

    /**
     * Notification that category contents were manually updated and may therefore invalidate the data location
     */
    public void updateDataLocation(QCategory cat) {
        if (matrix != null) {
            Target current = get(cat);
            if (matrix.isNonImportCategory(cat)) {
                if (current instanceof DefaultTarget) {
                    notifyValueChange();
                }
            } else {
                if (!(current instanceof DefaultTarget)) {
                    map.remove(cat);
                    notifyValueChange();
                }
            }
        }
    }

    @Override
    public boolean isValid() {
        // With a matrix set but no non-import categories, allMatch on an empty stream makes this
        // true.
        return matrix != null && matrix.getNonImportCategories().map(this::get).allMatch(Target::isValid);
    }

    protected void notifyValidityChange() {
        for (QImportLocation.Listener listener : getListenerArray(QImportLocation.Listener.class)) {
            listener.validityChanged(this);
        }
        // Listeners are told first, then the import options are marked changed; both notify
        // methods need a non-null matrix.
        matrix.getImportOptions().notifyChanged(true);
    }

    protected void notifyValueChange() {
        for (QImportLocation.Listener listener : getListenerArray(QImportLocation.Listener.class)) {
            listener.valueChanged(this);
        }
        matrix.getImportOptions().notifyChanged(true);
    }

    @Override
    public String getTooltip() {
        return isValid() ? MessageFormat.format("<html>{0}</html>", getLabel("<br>")) : Messages.getString("ImportLocation_InvalidLocationTooltip");
    }

    @Override
    public String getLabel(String delimiter) {
        // Names appear in the order getNonImportCategories yields categories, which
        // getInvalidIndices relies on to compute matching offsets.
        return matrix.getNonImportCategories()
                .map(this::get)
                .map(Target::getName)
                .collect(Collectors.joining(delimiter));
    }

    @Override
    public void getInvalidIndices(String delimiter, ImportOptions.IndexConsumer consumer) {
        if (matrix == null) {
            return;
        }
        if (!isValid()) {
            // Starts at minus the delimiter length so the first addition cancels out. Example with
            // delimiter ", " and names "A1" (valid) then "Bx" (invalid): index goes -2, 0, 2, then
            // 4, and the consumer receives 4 to 6, the span of "Bx" in the label "A1, Bx".
            int[] index = new int[] { -delimiter.length() };
            // forEachOrdered keeps offsets in the same order as the joined label.
            matrix.getNonImportCategories().map(this::get).forEachOrdered((target) -> {
                index[0] += delimiter.length();
                int nameLength = target.getName().length();
                if (!target.isValid()) {
                    consumer.accept(index[0], index[0] + nameLength);
                }
                index[0] += nameLength;
            });
        }
    }

    @Override
    public XCoordinate.Mutable getCoordinate() {
        XCoordinate.Mutable coord = XCoordinate.cFactory.createMutable(matrix.getMatrix().getArity());
        // Integer.MIN_VALUE marks axes with no item: import-category axes and axes whose target
        // returns a null item, as InvalidTarget does.
        coord.setAllDimensions(Integer.MIN_VALUE);
        matrix.getNonImportCategories()
                .map(this::get)
                .forEach((target) -> {
                    QItem item = target.getItem();
                    if (item != null) {
                        coord.setDimensionValue(matrix.getMatrix().getAxisOf(target.getCategory()), item.getItemIndex());
                    }
                });
        return coord;
    }

    @Override
    public QItem getItemForCategory(QCategory category) {
        return matrix.isNonImportCategory(category) ? get(category).getItem() : null;
    }

    public boolean isTargetItemForNonImportCategory(QItem item) {
        // Also true for the first item of a category with no entry, because get falls back to a
        // DefaultTarget.
        return get(item.getCategory()).getItem() == item;
    }

    @Override
    public boolean isSameAs(QImportLocation other) {
        // Needs the same underlying matrix and equal targets for every non-import category, and
        // casts other to ImportLocation. An explicit ItemTarget for the first item does not equal
        // a DefaultTarget, so those two locations are not the same.
        return matrix.getMatrix() == other.getMatrix().getMatrix() &&
                matrix.getNonImportCategories()
                    .allMatch((cat) -> Objects.equals(get(cat), ((ImportLocation)other).get(cat)));

    }

    @Override
    public QAggregationMatrix getMatrix() {
        return matrix;
    }

    protected Target get(QCategory cat) {
        // The default is built fresh and not stored, so reading a category never adds a map entry.
        return map.getOrDefault(cat, new DefaultTarget(cat));
    }

    @Override
    public ImportLocation clone() {
        // super.clone copies fields shallowly. Targets are inner instances bound to their outer
        // location, so each is rebuilt through clone.cloneIn, and the listener adapter is
        // recreated; the clone is not registered with the matrix until listen is called.
        ImportLocation clone = (ImportLocation) super.clone();
        clone.map = ChangeMap.create();
        for (Target t : map.values()) {
            clone.map.put(t.getCategory(), clone.cloneIn(t));
        }
        clone.createListeners();
        return clone;
    }

    protected Target createTarget(String name, QCategory cat) {
        if (matrix != null) {
            // Unlike attemptToValidate this does not check the item's category. Without a matrix,
            // as when the map tag is read first, the name stays unresolved until didReadXML
            // retries.
            QItem item = (QItem) matrix.getMatrix().getNodeNamed(NameQuoter.dequote(name));
            if (item != null) {
                return new ItemTarget(item);
            }
        }
        return new InvalidTarget(name, cat);
    }

    protected Target cloneIn(Target other) {
        // DefaultTarget never reaches here because it is never stored, so valid targets are
        // ItemTargets.
        if (other.isValid()) {
            return new ItemTarget(other.getItem());
        }
        return new InvalidTarget(other.getName(), other.getCategory());
    }

    private final static XMLTag MATRIX_TAG = XMLObjectTag.createGlobalObjectTag("matrix", (IFactory) QMatrix.cFactory);
    /**
     * Serialized as category objects mapped to target-name strings in a HashMap.
     */
    private final static XMLTag MAP_TAG = XMLTagFactory.createMapTag("map",
            XMLObjectTag.createGlobalObjectTag("category", (IFactory) QCategory.cFactory),
            XMLTagFactory.createStringTag("target-name"),
            HashMap.class);

    public List<XMLTag> getXMLTags() {
        return Arrays.asList(MATRIX_TAG, MAP_TAG);
    }

    public Object getXMLTagValue(XMLTag tag) throws InvalidTagException {
        if (tag == MATRIX_TAG) {
            return matrix == null ? null : matrix.getMatrix();
        } else if (tag == MAP_TAG) {
            // Only explicit entries are written, so categories on their default target come back
            // as defaults after reading.
            return map.values().stream().collect(Collectors.toMap(Target::getCategory, Target::getName));
        } else {
            throw new InvalidTagException(this, tag);
        }
    }

    @SuppressWarnings("unchecked")
    public void setXMLTagValue(XMLTag tag, Object value) throws InvalidTagException {
        if (tag == MATRIX_TAG) {
            if (value != null) {
                setMatrix(QAggregationMatrix.getAggregationMatrix((QMatrix) value));
            }
        } else if (tag == MAP_TAG) {
            HashMap<QCategory, String> nameMap = (HashMap<QCategory, String>) ObjectUtilities.cast(value);
            HashMap<QCategory, Target> backerMap = new HashMap<>();
            for (Map.Entry<QCategory, String> entry : nameMap.entrySet()) {
                backerMap.put(entry.getKey(), createTarget(entry.getValue(), entry.getKey()));
                // A name that changes when dequoted was stored quoted, which prompts the matrix to
                // reparse its warnings.
                if (!Objects.equals(NameQuoter.dequote(entry.getValue()), entry.getValue())) {
                    matrix.forceWarningReparse();
                }
            }
            // The map is replaced wholesale, so entries set before this tag was read are
            // discarded.
            map = ChangeMap.createCopy(backerMap);
        } else {
            throw new InvalidTagException(this, tag);
        }
    }

    @Override
    public void didReadXML() {
        // Runs after all tags are read, when the matrix is known, so names stored as
        // InvalidTargets can resolve; ItemTargets ignore the call.
        for (Target t : map.values()) {
            t.attemptToValidate();
        }
    }
}
