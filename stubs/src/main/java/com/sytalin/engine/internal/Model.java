package com.sytalin.engine.internal;

/** Stand-in for the host's com.sytalin.engine.internal.Model: the matrices of a model, its properties and environment, in memory; written to XML with its matrices and persistent properties. */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.subx.general.core.api.notification.AbstractNotifier;
import com.subx.general.core.api.property.XProperty;
import com.subx.general.core.api.xml.IXMLable;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.api.xml.XMLTagFactory;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.sytalin.engine.iapi.QInternalModel;
import com.sytalin.engine.internal.category.Category;
import com.sytalin.engine.internal.matrix.Matrix;

public class Model extends AbstractNotifier implements QInternalModel, IXMLable {
	private static final XMLTag cMatricesTag = XMLTagFactory.createListTag("matrices", XMLTagFactory.createObjectTag("matrix", Matrix.class, false), ArrayList.class);

	private final List<Matrix> matrices = new ArrayList<>();
	private final PropertyValues properties = new PropertyValues();
	private final Map<String, Object> environment = new HashMap<>();
	private final Matrix dummyTable = new Matrix("Dummy");
	private boolean alive = true;
	private int calculationStops;

	@Override
	public List<? extends QMatrix> getMatrices() {
		return List.copyOf(matrices);
	}

	@Override
	public boolean isAlive() {
		return alive;
	}

	/** A new matrix as the host makes it: two categories of one item each. */
	@Override
	public QMatrix createMatrix() {
		Matrix matrix = new Matrix(null);
		for (String categoryName : new String[] { "A", "B" }) {
			Category category = (Category) Category.cFactory.create(categoryName);
			category.createChildItem();
			matrix._addCategory(category, matrix.getArity());
		}
		addMatrix(matrix);
		return matrix;
	}

	@Override
	public QMatrix createEmptyMatrix(String name) {
		Matrix matrix = new Matrix(name);
		addMatrix(matrix);
		return matrix;
	}

	public void addMatrix(QMatrix matrix) {
		matrices.add((Matrix) matrix);
		((Matrix) matrix).addToModel(this);
		notify(Listener.class, l -> l.matrixDidAdd(this, matrix));
	}

	public void removeMatrix(QMatrix matrix) {
		if (matrices.remove(matrix)) {
			((Matrix) matrix).removeFromModel();
			notify(Listener.class, l -> l.matrixDidRemove(this, matrix));
		}
	}

	public void close() {
		alive = false;
		notify(com.subx.general.core.api.notification.ILifecycleObject.Listener.class, l -> l.objectDidDeactivate(this));
	}

	@Override
	public List<? extends QCategory> getCategories() {
		Set<QCategory> categories = new LinkedHashSet<>();
		matrices.forEach(m -> categories.addAll(m.getCategories()));
		return new ArrayList<>(categories);
	}

	@Override
	public QInternalMatrix getDummyTable() {
		return dummyTable;
	}

	@Override
	public Map<String, Object> getEnvironment() {
		return environment;
	}

	@Override
	public void stopCalculation() {
		calculationStops++;
	}

	@Override
	public void startCalculation() {
		calculationStops--;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <V> V get(XProperty<?, V> property) {
		return (V) properties.get(property);
	}

	@Override
	public <V> void set(XProperty<?, V> property, V value) {
		properties.set(property, value);
	}

	@Override
	public List<XMLTag> getXMLTags() {
		return List.of(cMatricesTag, PropertyValues.cTag);
	}

	@Override
	public Object getXMLTagValue(XMLTag tag) {
		if (tag == cMatricesTag) {
			return matrices;
		} else if (tag == PropertyValues.cTag) {
			return properties.getPersistentValues();
		}
		throw new InvalidTagException(this, tag);
	}

	@Override
	public void setXMLTagValue(XMLTag tag, Object value) {
		if (tag == cMatricesTag) {
			((List<?>) value).forEach(matrix -> addMatrix((QMatrix) matrix));
		} else if (tag == PropertyValues.cTag) {
			properties.putAll((Map<?, ?>) value);
		} else {
			throw new InvalidTagException(this, tag);
		}
	}
}
