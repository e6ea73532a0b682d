package com.sytalin.engine.internal;

/** Stand-in for the property values that the host's engine objects (model, matrix, category, group, item) hold: values by property id; a saved model keeps those of persistent properties. */
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.subx.general.core.api.property.XAnonymousProperty;
import com.subx.general.core.api.property.XProperty;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.api.xml.XMLTagFactory;

public class PropertyValues {
	/** The tag of the persistent values in a saved model: property id to value, each value written with its type. */
	public static final XMLTag cTag = XMLTagFactory.createMapTag("properties", XMLTagFactory.createStringTag("id"), null, HashMap.class);

	private final Map<String, Object> values = new HashMap<>();
	private final Set<String> transientIds = new HashSet<>();

	public Object get(XProperty<?, ?> property) {
		return values.get(property.getId());
	}

	/** Sets the value, or removes it when null; returns the value it had. */
	public Object set(XProperty<?, ?> property, Object value) {
		String id = property.getId();
		if (property instanceof XAnonymousProperty && !((XAnonymousProperty<?>) property).isPersistent()) {
			transientIds.add(id);
		} else {
			transientIds.remove(id);
		}
		return value == null ? values.remove(id) : values.put(id, value);
	}

	/** The values of the persistent properties, by id. */
	public Map<String, Object> getPersistentValues() {
		Map<String, Object> persistent = new TreeMap<>(values);
		persistent.keySet().removeAll(transientIds);
		return persistent;
	}

	/** Puts back the values read from a saved model. */
	public void putAll(Map<?, ?> read) {
		read.forEach((id, value) -> values.put((String) id, value));
	}
}
