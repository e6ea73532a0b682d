package com.sytalin.engine.api;

/** Stand-in for the host's or the maker's com.sytalin.engine.api.QMatrix: only what the plug-ins call. */
import java.util.List;

import com.subx.general.core.api.factory.IFactory;
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.ILifecycleObject;
import com.subx.general.core.api.permission.XPermission;
import com.subx.general.core.api.property.IHasName;
import com.subx.general.core.api.property.IPropertyObject;
import com.subx.general.core.api.property.XProperty;
import com.subx.general.core.api.region.XCoordinate;
import com.subx.general.core.api.region.XRange;
import com.sytalin.engine.api.permission.CategoryNodePermissionContext;

public interface QMatrix extends ILifecycleObject, IHasName.Single {
	IFactory<QMatrix> cFactory = new IFactory<>() {
		@Override
		public QMatrix create() {
			return new com.sytalin.engine.internal.matrix.Matrix(null);
		}

		@Override
		public boolean created(Object object) {
			return object instanceof QMatrix;
		}

		@Override
		public String getLabel() {
			return "Matrix";
		}

		@Override
		public Class<? extends QMatrix> getProducedType() {
			return QMatrix.class;
		}
	};

	XPermission<QMatrix, QCategory> cCanLinkCategory = XPermission.cFactory.create(QMatrix.class, QCategory.class,
			"canLinkCategory");

	@SuppressWarnings("unchecked")
	XPermission<QMatrix, CategoryNodePermissionContext<QCategory>> cCanReplaceCategory = XPermission.cFactory.create(
			QMatrix.class, (Class<CategoryNodePermissionContext<QCategory>>) (Class<?>) CategoryNodePermissionContext.class,
			"canReplaceCategory");

	XPermission<QMatrix, QNodeRange> cCanSetRangeValues = XPermission.cFactory.create(QMatrix.class, QNodeRange.class,
			"canSetRangeValues");

	interface StructureListener extends IListener {
		int categoryWillAdd(QMatrix sender, QCategory category, int axis);

		void categoryDidAdd(QMatrix sender, QCategory category, int axis);

		void categoryDidRemove(QMatrix sender, QCategory category, int axis);

		void willReplaceCategory(QMatrix sender, QCategory oldCategory, QCategory newCategory, boolean sameSize);

		void didReplaceCategory(QMatrix sender, QCategory oldCategory, QCategory newCategory, boolean sameSize);

		void itemsDidAdd(QMatrix sender, QCategory category, int offset, int count);

		void itemsDidRemove(QMatrix sender, QCategory category, int offset, int count);

		void itemsWillMove(QMatrix sender, QCategory category, int from, int to, int count);

		void itemsDidMove(QMatrix sender, QCategory category, int from, int to, int count);

		void nodeMinimalNameDidChange(QMatrix sender, QNode node, String oldMinimalName, String newMinimalName);

		<T extends IPropertyObject.Mutable, V> void propertyDidChange(T object, XProperty<? super T, V> property,
				V oldValue, V newValue);
	}

	class StructureListenerAdapter implements StructureListener {
		@Override
		public int categoryWillAdd(QMatrix sender, QCategory category, int axis) {
			return axis;
		}

		@Override
		public void categoryDidAdd(QMatrix sender, QCategory category, int axis) {
		}

		@Override
		public void categoryDidRemove(QMatrix sender, QCategory category, int axis) {
		}

		@Override
		public void willReplaceCategory(QMatrix sender, QCategory oldCategory, QCategory newCategory, boolean sameSize) {
		}

		@Override
		public void didReplaceCategory(QMatrix sender, QCategory oldCategory, QCategory newCategory, boolean sameSize) {
		}

		@Override
		public void itemsDidAdd(QMatrix sender, QCategory category, int offset, int count) {
		}

		@Override
		public void itemsDidRemove(QMatrix sender, QCategory category, int offset, int count) {
		}

		@Override
		public void itemsWillMove(QMatrix sender, QCategory category, int from, int to, int count) {
		}

		@Override
		public void itemsDidMove(QMatrix sender, QCategory category, int from, int to, int count) {
		}

		@Override
		public void nodeMinimalNameDidChange(QMatrix sender, QNode node, String oldMinimalName, String newMinimalName) {
		}

		@Override
		public <T extends IPropertyObject.Mutable, V> void propertyDidChange(T object, XProperty<? super T, V> property,
				V oldValue, V newValue) {
		}
	}

	String getName();

	String getUUID();

	QModel getModel();

	boolean isAlive();

	int getArity();

	XCoordinate getSize();

	XRange.Mutable getFullRange();

	List<? extends QCategory> getCategories();

	QCategory getCategoryAt(int axis);

	int getAxisOf(QCategory category);

	boolean canAddCategory();

	void addCategory(QCategory category);

	void removeCategory(QCategory category);

	QNode getNodeNamed(String name);

	QCell getCell(XCoordinate location);

	void setValues(List<? extends XRange> ranges, IValueSetter setter);

	void clearAllInputCells();

	<T> T getInterface(Class<T> type);

	<V> V get(XProperty<?, V> property);

	<V> void set(XProperty<?, V> property, V value);
}
