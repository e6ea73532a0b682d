package com.subx.general.core.iapi.xml;

/** Stand-in for the maker's XMLReader (com.subx.general.core.iapi.xml): reads XML into an XMLable or a tag's value. */

import com.subx.general.core.api.factory.IFactory;
import com.subx.general.core.api.factory.IFactoryRegistry;
import com.subx.general.core.api.xml.IXMLReadNotify;
import com.subx.general.core.api.xml.IXMLable;
import com.subx.general.core.api.xml.XMLContext;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.factory.GenericFactory;
import com.subx.general.core.iapi.property.XXMLTagRegistry;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/** Reads what XMLWriter writes (its comment describes the format). */
public class XMLReader {
	private final Map<String, Object> read = new HashMap<>();

	private XMLReader() {
	}

	public static void readInput(IXMLable target, Reader reader) {
		read(reader, (r, root) -> {
			r.readInto(root, target);
			return target;
		});
	}

	public static Object readInput(XMLTag tag, Reader reader) {
		return read(reader, (r, root) -> r.readValue(tag, root));
	}

	private interface Body {
		Object read(XMLReader reader, Element root);
	}

	private static Object read(Reader reader, Body body) {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = factory.newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement();
		} catch (Exception e) {
			throw new XMLException("Cannot read XML", e);
		}
		String version = root.getAttribute("version");
		XMLContext context = new XMLContext(version.isEmpty() ? XMLWriter.cTagVersion : Integer.parseInt(version));
		XMLContext previous = XMLContext.getCurrentContext();
		XMLContext.setCurrentContext(context);
		try {
			Object result = body.read(new XMLReader(), root);
			context.readDidComplete(result);
			return result;
		} finally {
			XMLContext.setCurrentContext(previous);
		}
	}

	private static List<Element> children(Element element) {
		List<Element> list = new ArrayList<>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				list.add((Element) node);
			}
		}
		return list;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object readValue(XMLTag tag, Element element) {
		if (element.hasAttribute("null")) {
			return null;
		}
		String text = element.getTextContent();
		if (tag instanceof XMLStringTag) {
			return text;
		} else if (tag instanceof XMLBooleanTag) {
			return Boolean.valueOf(text.trim());
		} else if (tag instanceof XMLDoubleTag) {
			return Double.valueOf(text.trim());
		} else if (tag instanceof XMLLongTag) {
			return Long.valueOf(text.trim());
		} else if (tag instanceof XMLEnumTag) {
			return Enum.valueOf((Class) ((XMLEnumTag) tag).getEnumClass(), text.trim());
		} else if (tag instanceof XMLListTag) {
			XMLListTag listTag = (XMLListTag) tag;
			Collection<Object> list = (Collection<Object>) GenericFactory.create(listTag.getListClass()).create();
			for (Element child : children(element)) {
				list.add(listTag.getElementTag() != null ? readValue(listTag.getElementTag(), child) : readAny(child));
			}
			return list;
		} else if (tag instanceof XMLMapTag) {
			XMLMapTag mapTag = (XMLMapTag) tag;
			Map<Object, Object> map = new LinkedHashMap<>();
			for (Element entry : children(element)) {
				List<Element> pair = children(entry);
				Object key = mapTag.getKeyTag() != null ? readValue(mapTag.getKeyTag(), pair.get(0)) : readAny(pair.get(0));
				map.put(key, mapTag.getValueTag() != null ? readValue(mapTag.getValueTag(), pair.get(1)) : readAny(pair.get(1)));
			}
			return map;
		} else if (tag instanceof XMLObjectTag) {
			return readObject(element, ((XMLObjectTag) tag).getSource());
		} else if (tag instanceof XMLObjectArrayTag) {
			List<Object> list = new ArrayList<>();
			for (Element child : children(element)) {
				list.add(readObject(child, ((XMLObjectArrayTag) tag).getRegistry()));
			}
			return list;
		}
		return readAny(element);
	}

	/** The object of the element: one read before when it is a reference, else a new one made as its source or class id says. */
	private Object readObject(Element element, Object source) {
		if (element.hasAttribute("null")) {
			return null;
		}
		if (element.hasAttribute("ref")) {
			Object object = read.get(element.getAttribute("ref"));
			if (object == null) {
				throw new XMLException("Reference to an object not read: " + element.getAttribute("ref"));
			}
			return object;
		}
		String type = element.getAttribute("class");
		Object object;
		if (!type.isEmpty()) {
			IFactory<?> factory = source instanceof IFactoryRegistry ? ((IFactoryRegistry<?>) source).getFactory(type) : null;
			object = factory != null ? factory.create() : XMLableRegistry.instance().create(type);
		} else if (source instanceof IFactory) {
			object = ((IFactory<?>) source).create();
		} else if (source instanceof Class) {
			object = GenericFactory.create((Class<?>) source).create();
		} else {
			throw new XMLException("No class for the object of <" + element.getTagName() + ">");
		}
		readInto(element, (IXMLable) object);
		return object;
	}

	private void readInto(Element element, IXMLable object) {
		if (element.hasAttribute("id")) {
			read.put(element.getAttribute("id"), object);
		}
		if (object instanceof IXMLReadNotify) {
			((IXMLReadNotify) object).willReadXML();
		}
		XMLContext context = XMLContext.getCurrentContext();
		context.push(object);
		try {
			List<XMLTag> tags = object.getXMLTags();
			Set<XMLTag> set = new HashSet<>();
			Map<String, Integer> seen = new HashMap<>();
			for (Element child : children(element)) {
				String name = child.getTagName();
				int index = seen.merge(name, 1, Integer::sum) - 1;
				XMLTag deprecated = object instanceof IHasDeprecatedTags ? ((IHasDeprecatedTags) object).findDeprecatedTag(name) : null;
				if (deprecated != null) {
					Object value = readValue(deprecated, child);
					name = ((IHasDeprecatedTags) object).resolveNameForTag(deprecated, value);
					XMLTag tag = name != null ? findTag(tags, name, 0) : null;
					if (tag != null) {
						object.setXMLTagValue(tag, value);
						set.add(tag);
					}
					continue;
				}
				XMLTag tag = findTag(tags, name, index);
				if (tag != null) { // an element of an unknown tag is passed over
					object.setXMLTagValue(tag, readValue(tag, child));
					set.add(tag);
				}
			}
			// values left out because they equal the default
			for (XMLTag tag : tags) {
				Object defaultValue = tag instanceof XMLBooleanTag ? ((XMLBooleanTag) tag).getDefaultValue()
						: tag instanceof XMLEnumTag ? ((XMLEnumTag) tag).getDefaultValue() : null;
				if (defaultValue != null && !tag.isDeprecated() && !set.contains(tag)) {
					object.setXMLTagValue(tag, defaultValue);
				}
			}
		} finally {
			context.pop();
		}
		if (object instanceof IXMLReadNotify) {
			((IXMLReadNotify) object).didReadXML();
		}
	}

	/** The tag of the name; of several (current ones before deprecated ones), the index-th element of the name reads the index-th. */
	private static XMLTag findTag(List<XMLTag> tags, String name, int index) {
		List<XMLTag> named = new ArrayList<>();
		for (XMLTag tag : tags) {
			if (tag.getName().equals(name)) {
				named.add(tag.isDeprecated() ? named.size() : (int) named.stream().filter(t -> !t.isDeprecated()).count(), tag);
			}
		}
		return named.isEmpty() ? null : named.get(Math.min(index, named.size() - 1));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object readAny(Element element) {
		if (element.hasAttribute("null")) {
			return null;
		}
		String type = element.getAttribute("type");
		String text = element.getTextContent();
		switch (type) {
			case "enum": {
				String name = element.getAttribute("class");
				Class<?> enumClass = XXMLTagRegistry.cInstance.getType(name);
				try {
					if (enumClass == null) {
						ClassLoader loader = Thread.currentThread().getContextClassLoader();
						enumClass = Class.forName(name, false, loader != null ? loader : XMLReader.class.getClassLoader());
					}
				} catch (ClassNotFoundException e) {
					throw new XMLException("Unknown enum " + name, e);
				}
				if (!enumClass.isEnum()) {
					throw new XMLException("Not an enum: " + name);
				}
				return Enum.valueOf((Class) enumClass, text.trim());
			}
			case "list": {
				List<Object> list = new ArrayList<>();
				for (Element child : children(element)) {
					list.add(readAny(child));
				}
				return list;
			}
			case "map": {
				Map<Object, Object> map = new LinkedHashMap<>();
				for (Element entry : children(element)) {
					List<Element> pair = children(entry);
					map.put(readAny(pair.get(0)), readAny(pair.get(1)));
				}
				return map;
			}
			case "object":
				return readObject(element, null);
			case "timestamp": {
				java.sql.Timestamp timestamp = new java.sql.Timestamp(Long.parseLong(text.trim()));
				timestamp.setNanos(Integer.parseInt(element.getAttribute("nanos")));
				return timestamp;
			}
			default:
				Function<String, Object> parser = cParsers.get(type);
				if (parser == null) {
					throw new XMLException("Unknown value type " + type + " of <" + element.getTagName() + ">");
				}
				return parser.apply(type.equals("string") || type.equals("character") ? text : text.trim());
		}
	}

	private static final Map<String, Function<String, Object>> cParsers = Map.ofEntries(
			Map.entry("string", s -> s),
			Map.entry("integer", Integer::valueOf),
			Map.entry("long", Long::valueOf),
			Map.entry("double", Double::valueOf),
			Map.entry("float", Float::valueOf),
			Map.entry("short", Short::valueOf),
			Map.entry("byte", Byte::valueOf),
			Map.entry("boolean", Boolean::valueOf),
			Map.entry("character", s -> s.charAt(0)),
			Map.entry("decimal", BigDecimal::new),
			Map.entry("big-integer", BigInteger::new),
			Map.entry("sql-date", s -> new java.sql.Date(Long.parseLong(s))),
			Map.entry("sql-time", s -> new java.sql.Time(Long.parseLong(s))),
			Map.entry("date", s -> new java.util.Date(Long.parseLong(s))));
}
