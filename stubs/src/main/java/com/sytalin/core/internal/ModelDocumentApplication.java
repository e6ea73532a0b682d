package com.sytalin.core.internal;

/** Stand-in for the host's model document application: a plain list of open model documents, each opened on a new in-memory model. */
import java.util.ArrayList;
import java.util.List;

import com.sytalin.core.iapi.QInternalModelDocument;
import com.sytalin.core.iapi.QInternalModelDocumentApplication;
import com.sytalin.core.iapi.QLicenseManager;
import com.sytalin.engine.api.QModel;

public class ModelDocumentApplication implements QInternalModelDocumentApplication {
	private final List<ModelDocument> documents = new ArrayList<>();
	private final QLicenseManager licenseManager = new QLicenseManager();

	/** Makes this the host's document application (QModelDocumentApplication.cFactory). */
	public ModelDocumentApplication install() {
		QInternalModelDocumentApplication.cFactory.setInstance(this);
		return this;
	}

	public ModelDocument openNewDocument() {
		ModelDocument document = new ModelDocument(QModel.cFactory.create());
		documents.add(document);
		return document;
	}

	public void close(ModelDocument document) {
		documents.remove(document);
	}

	@Override
	public List<ModelDocument> getOpenDocuments() {
		return List.copyOf(documents);
	}

	@Override
	public QInternalModelDocument getDocumentForModel(QModel model) {
		return documents.stream().filter(d -> d.getModel() == model).findFirst().orElse(null);
	}

	@Override
	public QLicenseManager getLicenseManager() {
		return licenseManager;
	}

	@Override
	public Edition getEdition() {
		return Edition.ProfessionalPlus;
	}

	@Override
	public boolean isViewerApplication() {
		return false;
	}
}
