package com.sytalin.core.iapi;

/** Stand-in for the host's or the maker's com.sytalin.core.iapi.QInternalModelDocumentApplication: only what the plug-ins call. */
import com.sytalin.core.api.QModelDocumentApplication;
import com.sytalin.engine.api.QModel;

public interface QInternalModelDocumentApplication extends QModelDocumentApplication {
	Factory<QInternalModelDocumentApplication> cFactory = new Factory<>();

	QInternalModelDocument getDocumentForModel(QModel model);

	QLicenseManager getLicenseManager();

	Edition getEdition();

	boolean isViewerApplication();
}
