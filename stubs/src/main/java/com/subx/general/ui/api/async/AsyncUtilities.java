package com.subx.general.ui.api.async;

import com.subx.general.core.api.OperationCanceledException;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.ui.api.actions.context.IActionContext;

import java.awt.Component;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.async.AsyncUtilities: only what the plug-ins call. */
public class AsyncUtilities {

	/** The stand-in runs tasks at once on the calling thread, without a progress dialog. */
	public static <T> void run(Component parent, String message, IAsyncTask<T> task) {
		T value;
		try {
			value = task.run();
		} catch (Exception e) {
			try {
				task.exception(e);
			} catch (OperationCanceledException c) {
				// canceled: nothing to report
			} catch (RuntimeException r) {
				throw r;
			} catch (Exception x) {
				throw new RuntimeException(x);
			}
			return;
		}
		task.success(value);
	}

	/** Runs the task inside one undoable operation of the context. */
	public static <T> void runInOperation(Component parent, String name, IActionContext context, IAsyncTask<T> task) {
		run(parent, name, new IAsyncTask<T>() {
			@Override
			public T run() throws Exception {
				Object[] result = new Object[1];
				context.perform(name, () -> result[0] = call(task));
				@SuppressWarnings("unchecked")
				T value = (T) result[0];
				return value;
			}

			@Override
			public void success(T value) {
				task.success(value);
			}

			@Override
			public void exception(Exception e) throws Exception {
				task.exception(e);
			}

			@Override
			public boolean isCancelable() {
				return task.isCancelable();
			}
		});
	}

	public static void runOperation(Component parent, String message, IActionContext context, VoidOperation operation) {
		context.perform(message, operation);
	}

	public static void runOperation(Component parent, String message, String name, IActionContext context, VoidOperation operation) {
		context.perform(name, operation);
	}

	private static <T> T call(IAsyncTask<T> task) {
		try {
			return task.run();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
