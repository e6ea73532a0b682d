package com.subx.general.core.iapi.xml;

/** Stand-in for the maker's XMLWriter (com.subx.general.core.iapi.xml): writes an XMLable or a tag's value as XML. */

import com.subx.general.core.api.factory.IFactory;
import com.subx.general.core.api.xml.IXMLable;
import com.subx.general.core.api.xml.XMLContext;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.factory.AbstractFactoryRegistry;
import com.subx.general.core.iapi.property.XXMLTagRegistry;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Consumer;

/*
 * The format: an element per tag, named as the tag. Simple values are the element's text; a list holds an element
 * per entry, a map an <entry> element per pair (key first, value second). An XMLable object's element holds its
 * tags' elements, an id, and a "class" attribute unless the tag's factory or class makes it; a global tag's object
 * written before is only referenced: <name ref="id"/>. A value of any type carries its "type" (and "class" for an
 * enum or an object). Null in a list or map, or an object that is not XMLable: <name null="true"/>. The root carries
 * the tag version.
 */
public class XMLWriter {
	static final int cTagVersion = 20000;

	private final Document document;
	private final Map<Object, String> written = new IdentityHashMap<>();

	private XMLWriter() {
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new XMLException("Cannot create an XML document", e);
		}
	}

	public static void writeOutput(IXMLable source, Writer writer, String rootName) {
		write(writer, w -> {
			Element root = w.document.createElement(rootName);
			w.document.appendChild(root);
			w.writeObject(root, source);
		});
	}

	public static void writeOutput(Object value, Writer writer, XMLTag tag) {
		write(writer, w -> w.writeValue(w.document, tag, value, true));
	}

	private static void write(Writer writer, Consumer<XMLWriter> body) {
		XMLContext previous = XMLContext.getCurrentContext();
		XMLContext.setCurrentContext(new XMLContext(cTagVersion));
		try {
			XMLWriter w = new XMLWriter();
			body.accept(w);
			Element root = w.document.getDocumentElement();
			if (root == null) {
				root = w.document.createElement("null");
				root.setAttribute("null", "true");
				w.document.appendChild(root);
			}
			root.setAttribute("version", String.valueOf(cTagVersion));
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			transformer.transform(new DOMSource(w.document), new StreamResult(writer));
			writer.flush();
		} catch (XMLException e) {
			throw e;
		} catch (Exception e) {
			throw new XMLException("Cannot write XML", e);
		} finally {
			XMLContext.setCurrentContext(previous);
		}
	}

	private Element append(Node parent, String name) {
		Element element = document.createElement(name);
		parent.appendChild(element);
		return element;
	}

	private Element appendText(Node parent, String name, String text) {
		Element element = append(parent, name);
		element.setTextContent(text);
		return element;
	}

	/** Writes the value under the tag; a null value is left out unless it holds a place in a list or map. */
	private void writeValue(Node parent, XMLTag tag, Object value, boolean keepNull) {
		if (value == null) {
			if (keepNull) {
				append(parent, tag.getName()).setAttribute("null", "true");
			}
		} else if (tag instanceof XMLStringTag) {
			appendText(parent, tag.getName(), value.toString());
		} else if (tag instanceof XMLBooleanTag) {
			if (keepNull || !value.equals(((XMLBooleanTag) tag).getDefaultValue())) {
				appendText(parent, tag.getName(), value.toString());
			}
		} else if (tag instanceof XMLDoubleTag || tag instanceof XMLLongTag) {
			appendText(parent, tag.getName(), value.toString());
		} else if (tag instanceof XMLEnumTag) {
			if (keepNull || !value.equals(((XMLEnumTag) tag).getDefaultValue())) {
				appendText(parent, tag.getName(), ((Enum<?>) value).name());
			}
		} else if (tag instanceof XMLListTag) {
			XMLListTag listTag = (XMLListTag) tag;
			Collection<?> list = (Collection<?>) value;
			if (!list.isEmpty() || tag.isWriteIfEmpty()) {
				Element element = append(parent, tag.getName());
				for (Object item : list) {
					if (listTag.getElementTag() != null) {
						writeValue(element, listTag.getElementTag(), item, true);
					} else {
						writeAny(element, "item", item);
					}
				}
			}
		} else if (tag instanceof XMLMapTag) {
			XMLMapTag mapTag = (XMLMapTag) tag;
			Map<?, ?> map = (Map<?, ?>) value;
			if (!map.isEmpty() || tag.isWriteIfEmpty()) {
				Element element = append(parent, tag.getName());
				for (Map.Entry<?, ?> entry : map.entrySet()) {
					Element entryElement = append(element, "entry");
					if (mapTag.getKeyTag() != null) {
						writeValue(entryElement, mapTag.getKeyTag(), entry.getKey(), true);
					} else {
						writeAny(entryElement, "key", entry.getKey());
					}
					if (mapTag.getValueTag() != null) {
						writeValue(entryElement, mapTag.getValueTag(), entry.getValue(), true);
					} else {
						writeAny(entryElement, "value", entry.getValue());
					}
				}
			}
		} else if (tag instanceof XMLObjectTag) {
			XMLObjectTag objectTag = (XMLObjectTag) tag;
			writeObject(parent, tag.getName(), value, objectTag.getSource(), objectTag.isGlobal());
		} else if (tag instanceof XMLObjectArrayTag) {
			XMLObjectArrayTag arrayTag = (XMLObjectArrayTag) tag;
			Element element = append(parent, tag.getName());
			for (Object item : (Collection<?>) value) {
				writeObject(element, arrayTag.getElementName(), item, arrayTag.getRegistry(), arrayTag.isGlobal());
			}
		} else {
			writeAny(parent, tag.getName(), value);
		}
	}

	private Element writeObject(Node parent, String name, Object value, Object source, boolean global) {
		Element element = append(parent, name);
		if (!(value instanceof IXMLable)) {
			element.setAttribute("null", "true");
		} else if (global && written.containsKey(value)) {
			element.setAttribute("ref", written.get(value));
		} else {
			String type = typeId(value, source);
			if (type != null) {
				element.setAttribute("class", type);
			}
			writeObject(element, (IXMLable) value);
		}
		return element;
	}

	/** The id under which the reader makes the object again; null when the tag's factory or class makes it. */
	private static String typeId(Object value, Object source) {
		if (source instanceof AbstractFactoryRegistry) {
			String id = ((AbstractFactoryRegistry<?>) source).getFactoryId(value);
			if (id != null) {
				return id;
			}
		} else if (source instanceof IFactory && ((IFactory<?>) source).created(value)
				|| source instanceof Class && value.getClass() == source) {
			return null;
		}
		return XMLableRegistry.instance().idFor(value);
	}

	private void writeObject(Element element, IXMLable object) {
		String id = String.valueOf(written.size() + 1);
		written.put(object, id);
		element.setAttribute("id", id);
		XMLContext.getCurrentContext().push(object);
		try {
			for (XMLTag tag : object.getXMLTags()) {
				if (!tag.isDeprecated()) {
					writeValue(element, tag, object.getXMLTagValue(tag), false);
				}
			}
		} finally {
			XMLContext.getCurrentContext().pop();
		}
	}

	/** Writes a value of any type, with its type. */
	private void writeAny(Node parent, String name, Object value) {
		Element element;
		if (value == null) {
			append(parent, name).setAttribute("null", "true");
			return;
		} else if (value instanceof Enum) {
			Class<?> type = ((Enum<?>) value).getDeclaringClass();
			String typeName = XXMLTagRegistry.cInstance.getName(type);
			element = appendText(parent, name, ((Enum<?>) value).name());
			element.setAttribute("class", typeName != null ? typeName : type.getName());
		} else if (value instanceof Collection) {
			element = append(parent, name);
			for (Object item : (Collection<?>) value) {
				writeAny(element, "item", item);
			}
		} else if (value instanceof Map) {
			element = append(parent, name);
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				Element entryElement = append(element, "entry");
				writeAny(entryElement, "key", entry.getKey());
				writeAny(entryElement, "value", entry.getValue());
			}
		} else if (value instanceof IXMLable) {
			element = writeObject(parent, name, value, null, true);
		} else if (value instanceof java.util.Date) {
			element = appendText(parent, name, String.valueOf(((java.util.Date) value).getTime()));
			if (value instanceof java.sql.Timestamp) {
				element.setAttribute("nanos", String.valueOf(((java.sql.Timestamp) value).getNanos()));
			}
		} else if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character) {
			element = appendText(parent, name, value.toString());
		} else {
			throw new XMLException("Cannot write a value of " + value.getClass().getName() + " as XML");
		}
		element.setAttribute("type", typeName(value));
	}

	static String typeName(Object value) {
		if (value instanceof Enum) return "enum";
		if (value instanceof Collection) return "list";
		if (value instanceof Map) return "map";
		if (value instanceof IXMLable) return "object";
		if (value instanceof java.sql.Timestamp) return "timestamp";
		if (value instanceof java.sql.Date) return "sql-date";
		if (value instanceof java.sql.Time) return "sql-time";
		if (value instanceof java.util.Date) return "date";
		if (value instanceof BigDecimal) return "decimal";
		if (value instanceof BigInteger) return "big-integer";
		return value.getClass().getSimpleName().toLowerCase(); // string, integer, long, double, float, short, byte, boolean, character
	}
}
