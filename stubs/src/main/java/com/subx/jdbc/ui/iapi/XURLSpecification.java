package com.subx.jdbc.ui.iapi;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Stand-in for the host's or the maker's com.subx.jdbc.ui.iapi.XURLSpecification: only what the plug-ins call. */
public class XURLSpecification {

	private static final String SERVER_URL = "PREFIX://(?<host>[^:/?]+)(:(?<port>\\d+))?(/(?<database>[^?;]*))?([?;].*)?";
	private static final Parameter HOST = new Parameter("host", "Host");
	private static final Parameter PORT = new Parameter("port", "Port");
	private static final Parameter DATABASE = new Parameter("database", "Database");

	public static final Factory cFactory = new Factory();

	/** The URL forms of the databases the stand-in knows: H2, PostgreSQL, MariaDB and MySQL. */
	public static class Factory {

		private final List<XURLSpecification> specifications = Arrays.asList(
				new XURLSpecification("H2", "jdbc:h2:", "jdbc:h2:(?<database>[^;]*)(;.*)?", DATABASE),
				new XURLSpecification("PostgreSQL", "jdbc:postgresql:", SERVER_URL.replace("PREFIX", "jdbc:postgresql"), HOST, PORT, DATABASE),
				new XURLSpecification("MariaDB", "jdbc:mariadb:", SERVER_URL.replace("PREFIX", "jdbc:mariadb"), HOST, PORT, DATABASE),
				new XURLSpecification("MySQL", "jdbc:mysql:", SERVER_URL.replace("PREFIX", "jdbc:mysql"), HOST, PORT, DATABASE));

		public XURLSpecification getURLSpecification(String url) {
			if (url != null)
				for (XURLSpecification specification : specifications)
					if (url.startsWith(specification.prefix))
						return specification;
			return null;
		}
	}

	public static class Parameter {

		private final String id;
		private final String label;

		public Parameter(String id, String label) {
			this.id = id;
			this.label = label;
		}

		public String getId() {
			return id;
		}

		public String getLabel() {
			return label;
		}
	}

	private final String name;
	private final String prefix;
	private final Pattern pattern;
	private final List<Parameter> parameters;

	private XURLSpecification(String name, String prefix, String regex, Parameter... parameters) {
		this.name = name;
		this.prefix = prefix;
		this.pattern = Pattern.compile(regex);
		this.parameters = Arrays.asList(parameters);
	}

	/** Puts the parameters found in the URL in the properties, by parameter id; false if the URL has another form. */
	public boolean parse(String url, Properties properties) {
		Matcher matcher = pattern.matcher(url);
		if (!matcher.matches())
			return false;
		for (Parameter parameter : parameters) {
			String value = matcher.group(parameter.getId());
			if (value != null)
				properties.put(parameter.getId(), value);
		}
		return true;
	}

	public String getName() {
		return name;
	}

	public List<Parameter> getParameters() {
		return parameters;
	}
}
