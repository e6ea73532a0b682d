package com.sytalin.core.internal;

/**
 * Stand-in for the host's model document application: a plain list of open model documents, each opened on a new
 * in-memory model and, when there is a display, shown in a document frame; closing the frame closes the document.
 */
import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import com.sytalin.core.iapi.QInternalModelDocument;
import com.sytalin.core.iapi.QInternalModelDocumentApplication;
import com.sytalin.core.iapi.QLicenseManager;
import com.sytalin.engine.api.QModel;
import com.sytalin.ui.internal.Application;
import com.sytalin.ui.internal.ModelDocumentFrame;

import javax.swing.SwingUtilities;

public class ModelDocumentApplication implements QInternalModelDocumentApplication {
	private final List<ModelDocument> documents = new ArrayList<>();
	private final QLicenseManager licenseManager = new QLicenseManager();

	/** Makes this the host's document application (QModelDocumentApplication.cFactory). */
	public ModelDocumentApplication install() {
		QInternalModelDocumentApplication.cFactory.setInstance(this);
		Application.installLookAndFeel();
		return this;
	}

	public ModelDocument openNewDocument() {
		ModelDocument document = new ModelDocument(QModel.cFactory.create());
		documents.add(document);
		if (!GraphicsEnvironment.isHeadless()) {
			Runnable show = () -> document.setFrame(new ModelDocumentFrame(document, () -> close(document)));
			try {
				if (SwingUtilities.isEventDispatchThread())
					show.run();
				else
					SwingUtilities.invokeAndWait(show);
			} catch (InterruptedException | InvocationTargetException e) {
				throw new IllegalStateException("Cannot open the document's frame", e);
			}
		}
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
