package com.subx.document.ui.iapi;

import com.subx.document.ui.api.IExceptionHandler;
import com.subx.general.ui.api.IEditor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.LoggerFactory;

/** Stand-in for the host's or the maker's com.subx.document.ui.iapi.DocumentUIApplication: only what the plug-ins call. */
public class DocumentUIApplication {

	private static DocumentUIApplication running;

	private final List<IExceptionHandler> exceptionHandlers = new CopyOnWriteArrayList<>();
	private IEditor currentEdit;

	/** The application becomes the running one and reports uncaught exceptions to its exception handlers. */
	protected DocumentUIApplication() {
		running = this;
		Thread.setDefaultUncaughtExceptionHandler((thread, t) -> {
			for (IExceptionHandler handler : exceptionHandlers)
				if (handler.handle(t))
					return;
			LoggerFactory.getLogger(DocumentUIApplication.class).error("Uncaught exception in {}", thread.getName(), t);
		});
	}

	public static synchronized DocumentUIApplication runningInstance() {
		if (running == null)
			new DocumentUIApplication();
		return running;
	}

	public void addExceptionHandler(IExceptionHandler handler, boolean first) {
		if (first)
			exceptionHandlers.add(0, handler);
		else
			exceptionHandlers.add(handler);
	}

	/** The editor of the edit going on in a window, or null: the window sets it when it starts one. */
	public void setCurrentEdit(IEditor editor) {
		currentEdit = editor;
	}

	/** Stops the edit going on, so that its value is set. */
	public void endCurrentEdit() {
		IEditor editor = currentEdit;
		currentEdit = null;
		if (editor != null)
			editor.stopEditing();
	}
}
