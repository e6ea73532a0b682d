package com.subx.document.ui.iapi;

import com.subx.document.ui.api.IExceptionHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.LoggerFactory;

/** Stand-in for the host's or the maker's com.subx.document.ui.iapi.DocumentUIApplication: only what the plug-ins call. */
public class DocumentUIApplication {

	private static DocumentUIApplication running;

	private final List<IExceptionHandler> exceptionHandlers = new CopyOnWriteArrayList<>();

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

	/** The stand-in has no cell editor, so there is never an edit to end. */
	public void endCurrentEdit() {
	}
}
