package com.subx.general.ui.api.async;

import java.util.function.Consumer;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.async.VoidAsyncTask: only what the plug-ins call. */
public abstract class VoidAsyncTask implements IAsyncTask<Void> {

	public abstract void execute() throws Exception;

	public void success() {
	}

	@Override
	public Void run() throws Exception {
		execute();
		return null;
	}

	@Override
	public void success(Void value) {
		success();
	}

	public static VoidAsyncTask create(Runnable execute) {
		return create(execute, () -> {
		});
	}

	public static VoidAsyncTask create(Runnable execute, Runnable success) {
		return new VoidAsyncTask() {
			@Override
			public void execute() {
				execute.run();
			}

			@Override
			public void success() {
				success.run();
			}
		};
	}

	/** The same task with its failures passed to the handler. */
	public VoidAsyncTask handle(Consumer<Exception> handler) {
		VoidAsyncTask task = this;
		return new VoidAsyncTask() {
			@Override
			public void execute() throws Exception {
				task.execute();
			}

			@Override
			public void success() {
				task.success();
			}

			@Override
			public void exception(Exception e) {
				handler.accept(e);
			}

			@Override
			public boolean isCancelable() {
				return task.isCancelable();
			}
		};
	}
}
