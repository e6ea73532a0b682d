package com.subx.general.core.api;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.LoggerFactory;

/** Stand-in for the host's or the maker's com.subx.general.core.api.TimingHarness: only what the plug-ins call. */
public class TimingHarness {

	private static final Map<String, Timings> timings = new ConcurrentHashMap<>();

	private static class Timings {
		final Map<String, Long> totals = new LinkedHashMap<>();
		final Map<String, Deque<Long>> open = new LinkedHashMap<>();
	}

	private static Timings timings(String tag) {
		return timings.computeIfAbsent(tag, t -> new Timings());
	}

	public static void start(String tag) {
		timings.put(tag, new Timings());
	}

	public static void enter(String description, String tag) {
		Timings t = timings(tag);
		synchronized (t) {
			t.open.computeIfAbsent(description, d -> new ArrayDeque<>()).push(System.nanoTime());
		}
	}

	public static void exit(String description, String tag) {
		Timings t = timings(tag);
		synchronized (t) {
			Deque<Long> starts = t.open.get(description);
			if (starts != null && !starts.isEmpty()) {
				t.totals.merge(description, System.nanoTime() - starts.pop(), Long::sum);
			}
		}
	}

	public static void clean(String tag) {
		Timings t = timings.get(tag);
		if (t != null) {
			synchronized (t) {
				t.open.clear();
			}
		}
	}

	public static void report(String tag) {
		Timings t = timings.get(tag);
		if (t != null) {
			synchronized (t) {
				t.totals.forEach((description, nanos) -> LoggerFactory.getLogger(TimingHarness.class)
						.info("{} - {}: {} ms", tag, description, nanos / 1_000_000));
			}
		}
	}

	public static void clear(String tag) {
		timings.remove(tag);
	}
}
