package com.sytalin.engine.internal.category;

/** Stand-in for the host's com.sytalin.engine.internal.category.Category: a tree of items and groups with descriptors, shared by the matrices it is in; tells their listeners of its changes; written to XML with its descriptors' values; its data-item flag is its cDataItemCategoryProperty. */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.IndirectNotifier;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.api.xml.XMLTagFactory;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QModel;
import com.sytalin.engine.api.QNode;
import com.sytalin.engine.iapi.QInternalCategory;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.sytalin.engine.internal.matrix.Matrix;

public class Category extends ParentNode implements QInternalCategory {
	private static int sCount;

	public static final QInternalCategory.Factory cFactory = new QInternalCategory.Factory() {
		@Override
		public QInternalCategory create() {
			return new Category(null);
		}

		@Override
		public QInternalCategory create(String name) {
			return new Category(name);
		}

		@Override
		public QInternalCategory create(List<? extends QItem> items) {
			Category category = new Category(null);
			category.addChildNodes(0, items);
			return category;
		}

		@Override
		public boolean created(Object object) {
			return object instanceof QCategory;
		}

		@Override
		public String getLabel() {
			return "Category";
		}

		@Override
		public Class<? extends QCategory> getProducedType() {
			return QCategory.class;
		}
	};

	// descriptor name to the values of the items, in the items' order
	private static final XMLTag cDescriptorsTag = XMLTagFactory.createMapTag("descriptors", XMLTagFactory.createStringTag("name"), null, LinkedHashMap.class);

	private final IndirectNotifier notifier = new IndirectNotifier();
	final List<Matrix> matrices = new ArrayList<>();
	final Map<String, Map<Item, String>> descriptorValues = new LinkedHashMap<>();
	private int itemCount;
	private int groupCount;

	public Category(String name) {
		this.name = name != null ? name : "Category" + (++sCount);
	}

	/** A category to read from XML. */
	Category() {
		this(null);
	}

	String nextItemName() {
		String base = name.length() > 0 ? name.substring(0, 1) : "I";
		String candidate;
		do {
			candidate = base + (++itemCount);
		} while (hasNodeNamed(candidate));
		return candidate;
	}

	String nextGroupName() {
		return "Group" + (++groupCount);
	}

	private boolean hasNodeNamed(String candidate) {
		return getItems().stream().anyMatch(i -> candidate.equals(i.getName()));
	}

	@Override
	public boolean addListener(IListener listener) {
		return notifier.addListener(listener);
	}

	@Override
	public boolean removeListener(IListener listener) {
		return notifier.removeListener(listener);
	}

	@Override
	public QInternalCategory getCategory() {
		return this;
	}

	@Override
	public QModel getModel() {
		return matrices.isEmpty() ? null : matrices.get(0).getModel();
	}

	@Override
	public List<? extends QInternalMatrix> getMatrices() {
		return List.copyOf(matrices);
	}

	public void attach(Matrix matrix) {
		matrices.add(matrix);
	}

	public void detach(Matrix matrix) {
		matrices.remove(matrix);
	}

	@Override
	public com.sytalin.engine.iapi.QInternalItem getItemAt(int index) {
		return getItems().get(index);
	}

	@Override
	public QItem getFirstItem() {
		List<? extends QItem> items = getItems();
		return items.isEmpty() ? null : items.get(0);
	}

	@Override
	public List<String> getDescriptors() {
		return new ArrayList<>(descriptorValues.keySet());
	}

	@Override
	public void addDescriptor(String descriptor) {
		descriptorValues.putIfAbsent(descriptor, new HashMap<>());
	}

	@Override
	public void removeDescriptor(String descriptor) {
		cCanRemoveDescriptor.assertPermission(this, descriptor);
		for (Listener listener : notifier.getListenerArray(Listener.class)) {
			listener.categoryItemDescriptorWillRemove(this, descriptor);
		}
		descriptorValues.remove(descriptor);
	}

	@Override
	public void renameDescriptor(String oldName, String newName, Map<QItem, String> newValues) {
		Map<Item, String> values = descriptorValues.remove(oldName);
		Map<Item, String> renamed = new HashMap<>(values != null ? values : Map.of());
		if (newValues != null) {
			newValues.forEach((item, value) -> renamed.put((Item) item, value));
		}
		descriptorValues.put(newName, renamed);
	}

	@Override
	public boolean isDataItemCategory() {
		return Boolean.TRUE.equals(get(cDataItemCategoryProperty));
	}

	@Override
	public void setAsDataItemCategory(boolean dataItemCategory) {
		set(cDataItemCategoryProperty, dataItemCategory ? Boolean.TRUE : null);
	}

	@Override
	public boolean canAddChildItem() {
		return true;
	}

	void nodeDidRename(Node node, String oldName, String newName) {
		for (Listener listener : notifier.getListenerArray(Listener.class)) {
			listener.categoryNodeDidRename(this, node, oldName, newName);
		}
		for (Matrix matrix : copyOfMatrices()) {
			matrix.nodeMinimalNameDidChange(node, oldName, newName);
		}
	}

	@Override
	public void removeChildNode(QNode node) {
		if (node instanceof Group) {
			for (Listener listener : notifier.getListenerArray(Listener.class)) {
				listener.categoryGroupWillRemove(this, (Group) node);
			}
		}
		super.removeChildNode(node);
	}

	void itemsDidAdd(int offset, int count) {
		for (Matrix matrix : copyOfMatrices()) {
			matrix.itemsDidAdd(this, offset, count);
		}
	}

	void itemsDidRemove(int offset, int count) {
		for (Matrix matrix : copyOfMatrices()) {
			matrix.itemsDidRemove(this, offset, count);
		}
	}

	void itemsDidMove(int from, int to, int count) {
		for (Matrix matrix : copyOfMatrices()) {
			matrix.itemsDidMove(this, from, to, count);
		}
	}

	private List<Matrix> copyOfMatrices() {
		return new ArrayList<>(matrices);
	}

	@Override
	void addXMLTags(List<XMLTag> tags) {
		super.addXMLTags(tags);
		tags.add(cDescriptorsTag);
	}

	@Override
	public Object getXMLTagValue(XMLTag tag) {
		if (tag == cDescriptorsTag) {
			Map<String, List<String>> descriptors = new LinkedHashMap<>();
			List<? extends QItem> items = getItems();
			descriptorValues.forEach((descriptor, values) -> descriptors.put(descriptor, items.stream().map(values::get).toList()));
			return descriptors;
		}
		return super.getXMLTagValue(tag);
	}

	@Override
	public void setXMLTagValue(XMLTag tag, Object value) {
		if (tag == cDescriptorsTag) {
			List<? extends QItem> items = getItems();
			((Map<?, ?>) value).forEach((descriptor, values) -> {
				Map<Item, String> byItem = new HashMap<>();
				for (int index = 0; index < items.size(); index++) {
					if (((List<?>) values).get(index) != null) {
						byItem.put((Item) items.get(index), (String) ((List<?>) values).get(index));
					}
				}
				descriptorValues.put((String) descriptor, byItem);
			});
		} else {
			super.setXMLTagValue(tag, value);
		}
	}
}
