package com.subx.general.core.api.progress;

import java.util.ArrayDeque;
import java.util.Deque;

/** Stand-in for the host's or the maker's com.subx.general.core.api.progress.TaskProgress: only what the plug-ins call. */
public class TaskProgress {

	private static final ThreadLocal<Deque<TaskProgress>> tasks = ThreadLocal.withInitial(ArrayDeque::new);

	private final int total;
	private int done;

	private TaskProgress(int total) {
		this.total = total;
	}

	public static void beginTask(String name) {
		beginTask(name, -1);
	}

	public static void beginTask(int total) {
		tasks.get().push(new TaskProgress(total));
	}

	public static void beginTask(String name, int total) {
		beginTask(total);
		update(name);
	}

	public static void endTask() {
		tasks.get().poll();
	}

	public static void update(String message) {
		ThreadProgressManager.getCurrent().update(message);
	}

	public static void update(String message, double fraction) {
		update(message);
		update(fraction);
	}

	public static void update(double fraction) {
		ThreadProgressManager.getCurrent().update(fraction);
	}

	public static void increment() {
		TaskProgress task = tasks.get().peek();
		if (task != null) {
			task.done++;
			if (task.total > 0) {
				update(Math.min(1.0, (double) task.done / task.total));
			}
		}
		checkCanceled();
	}

	public static void startCanCancel() {
		ThreadProgressManager.getCurrent().startCanCancel();
	}

	public static void endCanCancel() {
		ThreadProgressManager.getCurrent().endCanCancel();
	}

	public static void checkCanceled() {
		ThreadProgressManager.getCurrent().checkCanceled();
	}
}
