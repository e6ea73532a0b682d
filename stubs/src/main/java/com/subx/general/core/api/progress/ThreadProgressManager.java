package com.subx.general.core.api.progress;

import com.subx.general.core.api.OperationCanceledException;

/** Stand-in for the host's or the maker's com.subx.general.core.api.progress.ThreadProgressManager: only what the plug-ins call. */
public class ThreadProgressManager implements IProgressManager {

	private static final ThreadLocal<ThreadProgressManager> current = ThreadLocal.withInitial(ThreadProgressManager::new);

	private String title;
	private String message;
	private double fraction = -1.0;
	private int canCancelDepth;

	public static IProgressManager getCurrent() {
		return current.get();
	}

	@Override
	public void updateTitle(String title) {
		this.title = title;
	}

	@Override
	public void update(String message) {
		this.message = message;
	}

	@Override
	public void update(double fraction) {
		this.fraction = fraction;
	}

	@Override
	public void startCanCancel() {
		canCancelDepth++;
	}

	@Override
	public void endCanCancel() {
		if (canCancelDepth > 0) {
			canCancelDepth--;
		}
	}

	@Override
	public void checkCanceled() {
		if (canCancelDepth > 0 && Thread.interrupted()) {
			throw new OperationCanceledException();
		}
	}

	@Override
	public void suppressCancel() {
		Thread.interrupted();
	}

	@Override
	public String toString() {
		return (title != null ? title + ": " : "") + (message != null ? message : "")
				+ (fraction >= 0 ? " (" + Math.round(fraction * 100) + "%)" : "");
	}
}
