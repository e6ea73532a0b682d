package com.sytalin.engine.iapi;

/** Stand-in for the host's or the maker's com.sytalin.engine.iapi.QInternalMatrix: only what the plug-ins call. */
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.permission.XPermission;
import com.subx.general.core.api.region.XCoordinate;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QExpression;
import com.sytalin.engine.api.QGroup;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QNode;
import com.sytalin.engine.api.permission.CategoryNodePermissionContext;
import com.sytalin.engine.api.permission.IntRange;

public interface QInternalMatrix extends QMatrix {
	XPermission<QInternalMatrix, QCategory> cCanAddCategory = XPermission.cFactory.create(QInternalMatrix.class,
			QCategory.class, "canAddCategory");

	XPermission<QInternalMatrix, QCategory> cCanConfigureCategoryItemGenerator = XPermission.cFactory
			.create(QInternalMatrix.class, QCategory.class, "canConfigureCategoryItemGenerator");

	XPermission<QInternalMatrix, QCategory> cCanSetDataItemCategory = XPermission.cFactory
			.create(QInternalMatrix.class, QCategory.class, "canSetDataItemCategory");

	@SuppressWarnings("unchecked")
	XPermission<QInternalMatrix, CategoryNodePermissionContext<IntRange>> cCanGroupChildNodes = XPermission.cFactory
			.create(QInternalMatrix.class,
					(Class<CategoryNodePermissionContext<IntRange>>) (Class<?>) CategoryNodePermissionContext.class,
					"canGroupChildNodes");

	XPermission<QInternalMatrix, QGroup> cCanUngroupGroup = XPermission.cFactory.create(QInternalMatrix.class,
			QGroup.class, "canUngroupGroup");

	XPermission<QInternalMatrix, XCoordinate> cCanSetCellValue = XPermission.cFactory.create(QInternalMatrix.class,
			XCoordinate.class, "canSetCellValue");

	interface MatrixListener extends IListener {
		void willAddToModel(QInternalMatrix sender, QInternalModel model);

		void didAddToModel(QInternalMatrix sender, QInternalModel model);

		void willRemoveFromModel(QInternalMatrix sender, QInternalModel model);

		void didRemoveFromModel(QInternalMatrix sender, QInternalModel model);

		void tableDeactivated(QInternalMatrix sender);

		void timelineDidModify(QInternalMatrix sender);
	}

	interface Listener extends StructureListener, MatrixListener {
	}

	class ListenerAdapter extends StructureListenerAdapter implements Listener {
		@Override
		public void willAddToModel(QInternalMatrix sender, QInternalModel model) {
		}

		@Override
		public void didAddToModel(QInternalMatrix sender, QInternalModel model) {
		}

		@Override
		public void willRemoveFromModel(QInternalMatrix sender, QInternalModel model) {
		}

		@Override
		public void didRemoveFromModel(QInternalMatrix sender, QInternalModel model) {
		}

		@Override
		public void tableDeactivated(QInternalMatrix sender) {
		}

		@Override
		public void timelineDidModify(QInternalMatrix sender) {
		}
	}

	QInternalCategory getCategoryAt(int axis);

	void forceName(String name);

	void legalizeName(QNode node);

	QExpression parseExpression(String expression);

	boolean isCalculated(XCoordinate location);

	void beginBatchUpdate(boolean notify);

	void endBatchUpdate(boolean notify);
}
