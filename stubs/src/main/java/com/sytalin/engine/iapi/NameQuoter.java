package com.sytalin.engine.iapi;

/** Stand-in for the host's or the maker's com.sytalin.engine.iapi.NameQuoter: only what the plug-ins call. */
public final class NameQuoter {
	private NameQuoter() {
	}

	public static String quotedName(String name) {
		if (name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))
				|| !name.chars().allMatch(Character::isJavaIdentifierPart)) {
			return "'" + name.replace("'", "''") + "'";
		}
		return name;
	}

	public static String dequote(String name) {
		if (name != null && name.length() >= 2 && name.startsWith("'") && name.endsWith("'")) {
			return name.substring(1, name.length() - 1).replace("''", "'");
		}
		return name;
	}
}
