package com.subx.general.core.api.xml;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/** Stand-in for the host's or the maker's com.subx.general.core.api.xml.XMLContext: only what the plug-ins call. */
public class XMLContext {

	private static final ThreadLocal<XMLContext> current = new ThreadLocal<>();

	private final int tagVersion;
	private final Deque<Object> objects = new ArrayDeque<>();
	private final List<IXMLCompletionListener> completionListeners = new ArrayList<>();

	public XMLContext(int tagVersion) {
		this.tagVersion = tagVersion;
	}

	public static XMLContext getCurrentContext() {
		return current.get();
	}

	public static void setCurrentContext(XMLContext context) {
		current.set(context);
	}

	public int getTagVersion() {
		return tagVersion;
	}

	public void push(Object object) {
		objects.push(object);
	}

	public Object pop() {
		return objects.pop();
	}

	public Object peek(String className) {
		for (Object object : objects) {
			for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
				if (c.getName().equals(className)) {
					return object;
				}
			}
		}
		return null;
	}

	public void addCompletionListener(IXMLCompletionListener listener) {
		completionListeners.add(listener);
	}

	public void readDidComplete(Object rootObject) {
		for (IXMLCompletionListener listener : new ArrayList<>(completionListeners)) {
			listener.readDidComplete(rootObject);
		}
	}
}
