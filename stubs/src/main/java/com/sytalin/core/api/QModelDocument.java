package com.sytalin.core.api;

/** Stand-in for the host's or the maker's com.sytalin.core.api.QModelDocument: only what the plug-ins call. */
import com.subx.general.core.api.notification.ILifecycleObject;
import com.subx.general.core.api.property.XProperty;
import com.sytalin.core.api.view.QModelingMatrixView;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;

public interface QModelDocument extends ILifecycleObject {
	QModel getModel();

	QModelingMatrixView getModelingMatrixViewFor(QMatrix matrix);

	<V> V get(XProperty<?, V> property);

	<V> void set(XProperty<?, V> property, V value);
}
