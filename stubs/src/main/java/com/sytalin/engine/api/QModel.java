package com.sytalin.engine.api;

/** Stand-in for the host's or the maker's com.sytalin.engine.api.QModel: only what the plug-ins call. */
import java.util.List;

import com.subx.general.core.api.factory.IFactory;
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.ILifecycleObject;
import com.subx.general.core.api.property.XProperty;

public interface QModel extends ILifecycleObject {
	IFactory<QModel> cFactory = new IFactory<>() {
		@Override
		public QModel create() {
			return new com.sytalin.engine.internal.Model();
		}

		@Override
		public boolean created(Object object) {
			return object instanceof QModel;
		}

		@Override
		public String getLabel() {
			return "Model";
		}

		@Override
		public Class<? extends QModel> getProducedType() {
			return QModel.class;
		}
	};

	interface Listener extends IListener {
		void matrixDidAdd(QModel sender, QMatrix matrix);

		void matrixDidRemove(QModel sender, QMatrix matrix);
	}

	class ListenerAdapter implements Listener {
		@Override
		public void matrixDidAdd(QModel sender, QMatrix matrix) {
		}

		@Override
		public void matrixDidRemove(QModel sender, QMatrix matrix) {
		}
	}

	List<? extends QMatrix> getMatrices();

	boolean isAlive();

	QMatrix createMatrix();

	void stopCalculation();

	void startCalculation();

	<V> V get(XProperty<?, V> property);

	<V> void set(XProperty<?, V> property, V value);
}
