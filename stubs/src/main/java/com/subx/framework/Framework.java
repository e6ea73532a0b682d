package com.subx.framework;

import com.subx.general.core.api.adaptable.AdaptableUtilities;
import com.subx.general.core.api.adaptable.IAdapter;
import com.subx.general.core.api.permission.IPermissionManager;
import com.subx.general.core.api.permission.XPermission;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's plug-in framework: reads every plugin.xml on the class path, starts the plug-ins
 * in the order their requires give, and answers Extension.getExtensions from their extensions. The host's own
 * extension points com.subx.general.core.adapters and com.subx.general.core.permissionManagers register
 * the declared adapters and permission managers.
 */
public class Framework {

	private static final List<IPlugin> started = new ArrayList<>();
	private static final List<IAdapter> adapters = new ArrayList<>();
	private static final List<IPermissionManager> managers = new ArrayList<>();

	public static synchronized List<IPlugin> start() throws Exception {
		if (!started.isEmpty()) {
			return started;
		}
		Map<String, Document> plugins = new LinkedHashMap<>();
		Enumeration<URL> urls = Framework.class.getClassLoader().getResources("plugin.xml");
		while (urls.hasMoreElements()) {
			try (InputStream in = urls.nextElement().openStream()) {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
				plugins.put(doc.getDocumentElement().getAttribute("id"), doc);
			}
		}
		List<String> order = new ArrayList<>();
		for (String id : plugins.keySet()) {
			addInOrder(id, plugins, order);
		}
		for (String id : order) {
			for (org.w3c.dom.Element ext : children(plugins.get(id).getDocumentElement(), "extension")) {
				String point = ext.getAttribute("point");
				int dot = point.lastIndexOf('.');
				List<org.w3c.dom.Element> elements = children(ext, null);
				Extension.add(new Extension(point.substring(0, dot), point.substring(dot + 1),
						elements.stream().map(Framework::toElement).toArray(Element[]::new)));
				for (org.w3c.dom.Element e : elements) {
					if (point.equals("com.subx.general.core.adapters")) {
						adapters.add((IAdapter) newInstance(e.getAttribute("class")));
						AdaptableUtilities.registerAdapter(adapters.get(adapters.size() - 1));
					} else if (point.equals("com.subx.general.core.permissionManagers")) {
						managers.add((IPermissionManager) newInstance(e.getAttribute("class")));
						XPermission.addPermissionManager(managers.get(managers.size() - 1));
					}
				}
			}
		}
		for (String id : order) {
			IPlugin plugin = (IPlugin) newInstance(plugins.get(id).getDocumentElement().getAttribute("class"));
			plugin.start();
			started.add(plugin);
		}
		return started;
	}

	public static synchronized void stop() throws Exception {
		List<IPlugin> reversed = new ArrayList<>(started);
		Collections.reverse(reversed);
		started.clear();
		for (IPlugin plugin : reversed) {
			plugin.stop();
		}
		adapters.forEach(AdaptableUtilities::unregisterAdapter);
		managers.forEach(XPermission::removePermissionManager);
		adapters.clear();
		managers.clear();
		Extension.clear();
	}

	private static void addInOrder(String id, Map<String, Document> plugins, List<String> order) {
		if (order.contains(id) || !plugins.containsKey(id)) {
			return;
		}
		for (org.w3c.dom.Element requires : children(plugins.get(id).getDocumentElement(), "requires")) {
			addInOrder(requires.getAttribute("plugin"), plugins, order);
		}
		order.add(id);
	}

	private static Object newInstance(String className) throws Exception {
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}

	private static Element toElement(org.w3c.dom.Element e) {
		Map<String, String> attributes = new LinkedHashMap<>();
		for (int i = 0; i < e.getAttributes().getLength(); i++) {
			Node a = e.getAttributes().item(i);
			attributes.put(a.getNodeName(), a.getNodeValue());
		}
		return new Element(e.getTagName(), attributes,
				children(e, null).stream().map(Framework::toElement).toArray(Element[]::new));
	}

	private static List<org.w3c.dom.Element> children(org.w3c.dom.Element parent, String name) {
		List<org.w3c.dom.Element> result = new ArrayList<>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof org.w3c.dom.Element e && (name == null || e.getTagName().equals(name))) {
				result.add(e);
			}
		}
		return result;
	}
}
