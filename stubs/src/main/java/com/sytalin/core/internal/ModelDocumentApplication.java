package com.sytalin.core.internal;

/**
 * Stand-in for the host's model document application: a plain list of open model documents, each opened on a new
 * in-memory model or on one read from a saved file and, when there is a display, shown in a document frame; closing
 * the frame closes the document.
 */
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.subx.general.core.iapi.xml.XMLReader;
import com.subx.general.core.iapi.xml.XMLWriter;
import com.sytalin.core.iapi.QInternalModelDocument;
import com.sytalin.core.iapi.QInternalModelDocumentApplication;
import com.sytalin.core.iapi.QLicenseManager;
import com.sytalin.engine.api.QModel;
import com.sytalin.engine.internal.Model;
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
		return openDocument(QModel.cFactory.create());
	}

	private ModelDocument openDocument(QModel model) {
		ModelDocument document = new ModelDocument(model);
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

	/** Writes the document's model to the file as XML: its matrices, their categories, items, groups and cells, and the persistent properties of each. */
	public void save(ModelDocument document, File file) throws IOException {
		try (Writer writer = Files.newBufferedWriter(file.toPath())) {
			XMLWriter.writeOutput((Model) document.getModel(), writer, "model");
		}
	}

	/** Opens a document on the model read from the file; the model is on the XML context while it is read. */
	public ModelDocument open(File file) throws IOException {
		Model model = (Model) QModel.cFactory.create();
		try (Reader reader = Files.newBufferedReader(file.toPath())) {
			XMLReader.readInput(model, reader);
		}
		return openDocument(model);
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
