package com.subx.jdbc.core.iapi;

/** Stand-in for the maker's SQLUtilities (com.subx.jdbc.core.iapi): identifier helpers and the SQL reserved words. */

import java.util.Set;

public class SQLUtilities {
	private static final Set<String> cKeywords = Set.of("ADD", "ALL", "ALTER", "AND", "ANY", "AS", "ASC", "AUTHORIZATION", "BEGIN", "BETWEEN",
			"BY", "CASCADE", "CASE", "CAST", "CHAR", "CHARACTER", "CHECK", "CLOSE", "COLLATE", "COLUMN", "COMMIT", "CONNECT", "CONSTRAINT",
			"CREATE", "CROSS", "CURRENT", "CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "CURRENT_USER", "CURSOR", "DATE", "DECIMAL",
			"DECLARE", "DEFAULT", "DELETE", "DESC", "DISTINCT", "DOUBLE", "DROP", "ELSE", "END", "ESCAPE", "EXCEPT", "EXEC", "EXECUTE",
			"EXISTS", "FALSE", "FETCH", "FLOAT", "FOR", "FOREIGN", "FROM", "FULL", "GRANT", "GROUP", "HAVING", "IN", "INNER", "INSERT", "INT",
			"INTEGER", "INTERSECT", "INTERVAL", "INTO", "IS", "JOIN", "KEY", "LEFT", "LIKE", "LIMIT", "NATURAL", "NOT", "NULL", "NUMERIC",
			"OF", "ON", "OPEN", "OR", "ORDER", "OUTER", "PRIMARY", "PROCEDURE", "REAL", "REFERENCES", "REVOKE", "RIGHT", "ROLLBACK", "ROW",
			"ROWS", "SELECT", "SET", "SMALLINT", "SOME", "TABLE", "THEN", "TIME", "TIMESTAMP", "TO", "TRUE", "UNION", "UNIQUE", "UPDATE",
			"USER", "USING", "VALUES", "VARCHAR", "VIEW", "WHEN", "WHERE", "WITH");

	public static Set<String> getSQLKeywords() {
		return cKeywords;
	}

	/** Removes the quoting ("...", `...`, [...]) from an identifier, which may be qualified. */
	public static String unsqlify(String identifier) {
		if (identifier == null)
			return null;
		StringBuilder b = new StringBuilder(identifier.length());
		char close = 0;
		for (int i = 0; i < identifier.length(); i++) {
			char c = identifier.charAt(i);
			if (close != 0) {
				if (c != close)
					b.append(c);
				else if (i + 1 < identifier.length() && identifier.charAt(i + 1) == close)
					b.append(identifier.charAt(++i));
				else
					close = 0;
			} else if (c == '"' || c == '`')
				close = c;
			else if (c == '[')
				close = ']';
			else
				b.append(c);
		}
		return b.toString();
	}

	/** A name usable unquoted: a letter or underscore, then letters, digits or underscores; a reserved word only if allowKeywords. */
	public static boolean isValidNameInSQL(String name, boolean allowKeywords) {
		return name != null && name.matches("[A-Za-z_][A-Za-z0-9_]*") && (allowKeywords || !cKeywords.contains(name.toUpperCase()));
	}
}
