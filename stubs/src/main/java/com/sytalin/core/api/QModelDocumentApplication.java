package com.sytalin.core.api;

/** Stand-in for the host's or the maker's com.sytalin.core.api.QModelDocumentApplication: only what the plug-ins call. */
import java.util.List;

import com.sytalin.core.iapi.QInternalModelDocumentApplication;

public interface QModelDocumentApplication {
	final class Factory<T extends QModelDocumentApplication> {
		private T instance;

		public T getInstance() {
			return instance;
		}

		public void setInstance(T instance) {
			this.instance = instance;
		}
	}

	Factory<? extends QModelDocumentApplication> cFactory = QInternalModelDocumentApplication.cFactory;

	enum Edition {
		ProfessionalPlus
	}

	List<? extends QModelDocument> getOpenDocuments();
}
