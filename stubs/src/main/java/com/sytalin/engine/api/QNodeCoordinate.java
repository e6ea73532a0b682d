package com.sytalin.engine.api;

/** Stand-in for the host's or the maker's com.sytalin.engine.api.QNodeCoordinate: only what the plug-ins call. */
import com.subx.general.core.api.factory.IFactory;

public interface QNodeCoordinate {
	IFactory<QNodeCoordinate> cFactory = new IFactory<>() {
		@Override
		public QNodeCoordinate create() {
			return null;
		}

		@Override
		public boolean created(Object object) {
			return object instanceof QNodeCoordinate;
		}

		@Override
		public String getLabel() {
			return "Node Coordinate";
		}

		@Override
		public Class<? extends QNodeCoordinate> getProducedType() {
			return QNodeCoordinate.class;
		}
	};

	boolean isValid();

	QMatrix getMatrix();
}
