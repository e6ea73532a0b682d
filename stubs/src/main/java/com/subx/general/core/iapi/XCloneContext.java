package com.subx.general.core.iapi;

/** Stand-in for the maker's XCloneContext (com.subx.general.core.iapi): keeps originals and their clones during a deep clone, per thread. */

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Supplier;

public class XCloneContext {
	public static final XCloneContext cInstance = new XCloneContext();

	private static class State {
		int depth;
		Map<Object, Object> clones = new IdentityHashMap<>();
	}

	private final ThreadLocal<State> state = ThreadLocal.withInitial(State::new);

	public static <T> T inContext(Supplier<T> supplier) {
		cInstance.begin();
		try {
			return supplier.get();
		} finally {
			cInstance.end();
		}
	}

	public void begin() {
		state.get().depth++;
	}

	public void end() {
		State s = state.get();
		if (--s.depth <= 0) {
			state.remove();
		}
	}

	public Object clone(Object original, Object copy) {
		remember(original, copy);
		return copy;
	}

	@SuppressWarnings("unchecked")
	public <T> T clone(T original) {
		if (original == null) {
			return null;
		}
		Object copy = state.get().clones.get(original);
		if (copy == null) {
			try {
				Method method = original.getClass().getMethod("clone");
				method.setAccessible(true);
				copy = method.invoke(original);
			} catch (InvocationTargetException e) {
				throw new IllegalStateException("Cannot clone " + original.getClass().getName(), e.getCause());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot clone " + original.getClass().getName(), e);
			}
			remember(original, copy);
		}
		return (T) copy;
	}

	private void remember(Object original, Object copy) {
		State s = state.get();
		if (s.depth > 0) {
			s.clones.put(original, copy);
		} else {
			state.remove();
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T getCloned(T original, boolean create) {
		if (original == null) {
			return null;
		}
		Object copy = state.get().clones.get(original);
		if (copy != null) {
			return (T) copy;
		}
		return create ? clone(original) : original;
	}
}
