package com.sytalin.engine.internal.matrix;

/** Stand-in for the host's com.sytalin.engine.internal.matrix.Matrix: categories on axes, cells addressed by one item of each category holding values, node properties; tells its listeners of its changes; written to XML with its categories, cells and persistent properties. */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.subx.general.core.api.adaptable.AdaptableUtilities;
import com.subx.general.core.api.notification.AbstractNotifier;
import com.subx.general.core.api.notification.ILifecycleObject;
import com.subx.general.core.api.property.IPropertyObject;
import com.subx.general.core.api.property.XProperty;
import com.subx.general.core.api.region.XCoordinate;
import com.subx.general.core.api.region.XRange;
import com.subx.general.core.api.xml.IXMLable;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.api.xml.XMLTagFactory;
import com.subx.general.core.iapi.xml.XMLObjectTag;
import com.sytalin.dirtycells.core.api.IHasTrackedCells;
import com.sytalin.dirtycells.core.internal.TrackedCells;
import com.sytalin.engine.api.IValueSetter;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QCell;
import com.sytalin.engine.api.QExpression;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QModel;
import com.sytalin.engine.api.QNode;
import com.sytalin.engine.api.QValue;
import com.sytalin.engine.iapi.NameQuoter;
import com.sytalin.engine.iapi.QInternalCategory;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.sytalin.engine.iapi.QInternalModel;
import com.sytalin.engine.iapi.QInternalNode;
import com.sytalin.engine.internal.Model;
import com.sytalin.engine.internal.PropertyValues;
import com.sytalin.engine.internal.category.Category;
import com.sytalin.engine.internal.value.Value;

public class Matrix extends AbstractNotifier implements QInternalMatrix, IPropertyObject.Mutable, IXMLable {
	private static int sCount;
	private static final XMLTag cNameTag = XMLTagFactory.createStringTag("name");
	private static final XMLTag cUUIDTag = XMLTagFactory.createStringTag("uuid");
	private static final XMLTag cCategoriesTag = XMLTagFactory.createListTag("categories", XMLObjectTag.createGlobalObjectTag("category", Category.cFactory), ArrayList.class);
	private static final XMLTag cCellsTag = XMLTagFactory.createMapTag("cells", null, null, HashMap.class);

	private String name;
	private String uuid = UUID.randomUUID().toString();
	private Model model;
	private final List<Category> categories = new ArrayList<>();
	private final Map<List<QItem>, QValue> cells = new HashMap<>();
	private final PropertyValues properties = new PropertyValues();
	private final TrackedCells tracker = new TrackedCells();

	public Matrix(String name) {
		this.name = name != null ? name : "Matrix" + (++sCount);
	}

	/** A matrix to read from XML. */
	Matrix() {
		this(null);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void forceName(String name) {
		this.name = name;
	}

	@Override
	public String getUUID() {
		return uuid;
	}

	@Override
	public QModel getModel() {
		return model;
	}

	public void addToModel(Model newModel) {
		notify(MatrixListener.class, l -> l.willAddToModel(this, newModel));
		model = newModel;
		notify(MatrixListener.class, l -> l.didAddToModel(this, newModel));
		notify(ILifecycleObject.Listener.class, l -> l.objectDidActivate(this));
	}

	public void removeFromModel() {
		QInternalModel old = model;
		notify(MatrixListener.class, l -> l.willRemoveFromModel(this, old));
		model = null;
		notify(MatrixListener.class, l -> l.didRemoveFromModel(this, old));
		notify(ILifecycleObject.Listener.class, l -> l.objectDidDeactivate(this));
	}

	@Override
	public boolean isAlive() {
		return model != null;
	}

	@Override
	public int getArity() {
		return categories.size();
	}

	@Override
	public XCoordinate getSize() {
		XCoordinate.Mutable size = XCoordinate.cFactory.createMutable(getArity());
		for (int axis = 0; axis < getArity(); axis++) {
			size.setDimensionValue(axis, categories.get(axis).getItemCount());
		}
		return size;
	}

	@Override
	public XRange.Mutable getFullRange() {
		XCoordinate.Mutable to = (XCoordinate.Mutable) getSize();
		for (int axis = 0; axis < getArity(); axis++) {
			to.setDimensionValue(axis, to.getDimensionValue(axis) - 1);
		}
		return new XRange.Mutable(XCoordinate.cFactory.createMutable(getArity()), to);
	}

	@Override
	public List<? extends QInternalCategory> getCategories() {
		return List.copyOf(categories);
	}

	@Override
	public QInternalCategory getCategoryAt(int axis) {
		return categories.get(axis);
	}

	@Override
	public int getAxisOf(QCategory category) {
		return categories.indexOf(category);
	}

	@Override
	public boolean canAddCategory() {
		return cCanAddCategory.checkPermission(this, null);
	}

	@Override
	public void addCategory(QCategory category) {
		cCanAddCategory.assertPermission(this, category);
		int axis = getArity();
		for (StructureListener listener : getListenerArray(StructureListener.class)) {
			axis = listener.categoryWillAdd(this, category, axis);
		}
		_addCategory((Category) category, axis);
		int at = axis;
		notify(StructureListener.class, l -> l.categoryDidAdd(this, category, at));
	}

	/** Adds a category without asking or telling anyone; the values stay on its first item. */
	public void _addCategory(Category category, int axis) {
		QItem first = category.getFirstItem();
		Map<List<QItem>, QValue> moved = new HashMap<>();
		cells.forEach((items, value) -> {
			List<QItem> key = new ArrayList<>(items);
			key.add(axis, first);
			moved.put(key, value);
		});
		cells.clear();
		cells.putAll(moved);
		categories.add(axis, category);
		category.attach(this);
	}

	@Override
	public void removeCategory(QCategory category) {
		int axis = getAxisOf(category);
		if (axis < 0) {
			return;
		}
		QItem first = category.getFirstItem();
		Map<List<QItem>, QValue> kept = new HashMap<>();
		cells.forEach((items, value) -> {
			if (items.get(axis) == first) {
				List<QItem> key = new ArrayList<>(items);
				key.remove(axis);
				kept.put(key, value);
			}
		});
		cells.clear();
		cells.putAll(kept);
		categories.remove(axis);
		((Category) category).detach(this);
		notify(StructureListener.class, l -> l.categoryDidRemove(this, category, axis));
	}

	@Override
	public QNode getNodeNamed(String nodeName) {
		String plain = NameQuoter.dequote(nodeName);
		for (Category category : categories) {
			if (plain.equals(category.getName())) {
				return category;
			}
			QNode node = findNamed(category, plain);
			if (node != null) {
				return node;
			}
		}
		return null;
	}

	private static QNode findNamed(QNode parent, String nodeName) {
		for (QNode child : parent.getChildren()) {
			if (nodeName.equals(child.getName())) {
				return child;
			}
			QNode found = findNamed(child, nodeName);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private List<QItem> itemsAt(XCoordinate location) {
		List<QItem> items = new ArrayList<>(getArity());
		for (int axis = 0; axis < getArity(); axis++) {
			items.add(categories.get(axis).getItemAt(location.getDimensionValue(axis)));
		}
		return items;
	}

	@Override
	public QCell getCell(XCoordinate location) {
		QValue value = cells.getOrDefault(itemsAt(location), Value.cEmpty);
		return new QCell() {
			@Override
			public XCoordinate getLocation() {
				return location;
			}

			@Override
			public boolean isEmpty() {
				return value.isEmpty();
			}

			@Override
			public QValue getValue() {
				return value;
			}
		};
	}

	private void putValue(XCoordinate location, QValue value) {
		List<QItem> key = itemsAt(location);
		QValue old = value.isEmpty() ? cells.remove(key) : cells.put(key, value);
		if (!value.equals(old == null ? Value.cEmpty : old)) {
			tracker.cellDidChange(this, location, old == null ? Value.cEmpty : old, value);
		}
	}

	@Override
	public void setValues(List<? extends XRange> ranges, IValueSetter setter) {
		setter.setValues(new IValueSetter.QContext() {
			@Override
			public void setValue(XCoordinate location, double value) {
				putValue(location, Value.of(value));
			}

			@Override
			public void setValue(XCoordinate location, String value) {
				putValue(location, Value.of(value));
			}

			@Override
			public void setValue(XCoordinate location, QValue value) {
				putValue(location, value);
			}

			@Override
			public void setEmpty(XCoordinate location) {
				putValue(location, Value.cEmpty);
			}
		});
	}

	@Override
	public void clearAllInputCells() {
		cells.clear();
	}

	/** Drops the values of items no longer in the matrix. */
	void dropDeadCells() {
		for (Iterator<List<QItem>> keys = cells.keySet().iterator(); keys.hasNext();) {
			if (!keys.next().stream().allMatch(QItem::isAlive)) {
				keys.remove();
			}
		}
	}

	@Override
	public <T> T getInterface(Class<T> type) {
		if (type == IHasTrackedCells.class) {
			return type.cast(tracker);
		}
		return AdaptableUtilities.getInterface(this, type);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <V> V get(XProperty<?, V> property) {
		return (V) properties.get(property);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public <V> void set(XProperty<?, V> property, V value) {
		V old = (V) properties.set(property, value);
		if (old != value) {
			notify(StructureListener.class, l -> l.propertyDidChange(this, (XProperty) property, old, value));
		}
	}

	public void itemsDidAdd(QCategory category, int offset, int count) {
		notify(StructureListener.class, l -> l.itemsDidAdd(this, category, offset, count));
	}

	public void itemsDidRemove(QCategory category, int offset, int count) {
		dropDeadCells();
		notify(StructureListener.class, l -> l.itemsDidRemove(this, category, offset, count));
	}

	public void itemsDidMove(QCategory category, int from, int to, int count) {
		notify(StructureListener.class, l -> l.itemsDidMove(this, category, from, to, count));
	}

	public void nodeMinimalNameDidChange(QNode node, String oldName, String newName) {
		notify(StructureListener.class, l -> l.nodeMinimalNameDidChange(this, node, oldName, newName));
	}

	@Override
	public void legalizeName(QNode node) {
		String base = node.getName();
		String candidate = base;
		for (int n = 2; clashes(node, candidate); n++) {
			candidate = base + " " + n;
		}
		if (!candidate.equals(base)) {
			((QInternalNode) node).forceName(candidate);
		}
	}

	private boolean clashes(QNode node, String candidate) {
		QNode found = getNodeNamed(candidate);
		return found != null && found != node;
	}

	@Override
	public QExpression parseExpression(String expression) {
		return new com.sytalin.engine.internal.formula.Expression(this, expression);
	}

	@Override
	public boolean isCalculated(XCoordinate location) {
		return false;
	}

	@Override
	public void beginBatchUpdate(boolean notify) {
	}

	@Override
	public void endBatchUpdate(boolean notify) {
	}

	@Override
	public List<XMLTag> getXMLTags() {
		return List.of(cNameTag, cUUIDTag, cCategoriesTag, cCellsTag, PropertyValues.cTag);
	}

	@Override
	public Object getXMLTagValue(XMLTag tag) {
		if (tag == cNameTag) {
			return name;
		} else if (tag == cUUIDTag) {
			return uuid;
		} else if (tag == cCategoriesTag) {
			return categories;
		} else if (tag == cCellsTag) {
			// each value under the indices of its items, a number or a string
			List<List<? extends QItem>> axes = new ArrayList<>();
			categories.forEach(category -> axes.add(category.getItems()));
			Map<List<Integer>, Object> values = new LinkedHashMap<>();
			cells.forEach((items, value) -> {
				List<Integer> indices = new ArrayList<>();
				for (int axis = 0; axis < items.size(); axis++) {
					indices.add(axes.get(axis).indexOf(items.get(axis)));
				}
				if (!indices.contains(-1)) {
					values.put(indices, value.isNumber() ? (Object) value.getNumberValue() : value.getStringRepresentation());
				}
			});
			return values;
		} else if (tag == PropertyValues.cTag) {
			return properties.getPersistentValues();
		}
		throw new InvalidTagException(this, tag);
	}

	@Override
	public void setXMLTagValue(XMLTag tag, Object value) {
		if (tag == cNameTag) {
			name = (String) value;
		} else if (tag == cUUIDTag) {
			uuid = (String) value;
		} else if (tag == cCategoriesTag) {
			((List<?>) value).forEach(category -> _addCategory((Category) category, getArity()));
		} else if (tag == cCellsTag) {
			List<List<? extends QItem>> axes = new ArrayList<>();
			categories.forEach(category -> axes.add(category.getItems()));
			((Map<?, ?>) value).forEach((indices, cell) -> {
				List<QItem> items = new ArrayList<>();
				for (int axis = 0; axis < axes.size(); axis++) {
					items.add(axes.get(axis).get((Integer) ((List<?>) indices).get(axis)));
				}
				cells.put(items, cell instanceof String ? Value.of((String) cell) : Value.of(((Number) cell).doubleValue()));
			});
		} else if (tag == PropertyValues.cTag) {
			properties.putAll((Map<?, ?>) value);
		} else {
			throw new InvalidTagException(this, tag);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
