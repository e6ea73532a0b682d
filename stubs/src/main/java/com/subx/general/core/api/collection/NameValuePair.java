package com.subx.general.core.api.collection;

/** Stand-in for the host's or the maker's com.subx.general.core.api.collection.NameValuePair: only what the plug-ins call. */
public class NameValuePair {

	private final String name;
	private final Object value;

	public NameValuePair(String name) {
		this(name, null);
	}

	public NameValuePair(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public static class Utilities {

		public static String toHTML(NameValuePair[] pairs) {
			StringBuilder html = new StringBuilder();
			for (NameValuePair pair : pairs) {
				html.append("<br><b>").append(escape(pair.getName())).append("</b>");
				if (pair.getValue() != null) {
					html.append(": ").append(escape(pair.getValue().toString()));
				}
			}
			return html.toString();
		}

		private static String escape(String text) {
			return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}
	}
}
