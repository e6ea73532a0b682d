package com.sytalin.core.iapi.document;

/** Stand-in for the host's or the maker's com.sytalin.core.iapi.document.ExpressionString: only what the plug-ins call. */
import java.util.Map;

import com.sytalin.engine.iapi.QInternalMatrix;

public final class ExpressionString {
	private ExpressionString() {
	}

	public static String resolveExpressions(String text, QInternalMatrix matrix, Map<String, Object> environment) {
		return text;
	}
}
