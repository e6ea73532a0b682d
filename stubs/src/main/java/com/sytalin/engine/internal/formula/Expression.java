package com.sytalin.engine.internal.formula;

/**
 * Stand-in for the host's com.sytalin.engine.internal.formula.Expression. The host's formula language is not rebuilt:
 * this one reads a constant formula, a number or a "quoted" string, or a list of them separated by commas.
 */
import java.util.ArrayList;
import java.util.List;

import com.subx.general.core.api.notification.AbstractNotifier;
import com.subx.general.core.api.region.XCoordinate;
import com.sytalin.engine.api.QExpression;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;
import com.sytalin.engine.api.QValue;
import com.sytalin.engine.api.QValueList;
import com.sytalin.engine.api.formula.FunctionParameterType;
import com.sytalin.engine.internal.value.Value;

public class Expression extends AbstractNotifier implements QExpression {
	private final QMatrix matrix;
	private final String expressionString;
	private List<QValue> values;
	private String error;

	public Expression(QMatrix matrix, String expressionString) {
		this.matrix = matrix;
		this.expressionString = expressionString;
		reparse();
	}

	/** A constant formula reads the same whether a value or a list is desired. */
	public void setDesiredType(FunctionParameterType type) {
	}

	@Override
	public void reparse() {
		values = new ArrayList<>();
		error = null;
		for (String term : expressionString.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1)) {
			String text = term.trim();
			if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
				values.add(Value.of(text.substring(1, text.length() - 1).replace("\"\"", "\"")));
			} else {
				try {
					values.add(Value.of(Double.parseDouble(text)));
				} catch (NumberFormatException e) {
					error = "cannot read '" + text + "' in " + expressionString;
					values = null;
					return;
				}
			}
		}
	}

	@Override
	public void release() {
		values = null;
	}

	@Override
	public boolean isActive() {
		return values != null;
	}

	@Override
	public String getError() {
		return error;
	}

	@Override
	public QValue evaluate(XCoordinate location) {
		return values.get(0);
	}

	@Override
	public QValueList evaluateValues(XCoordinate location) {
		return values::stream;
	}

	@Override
	public QMatrix getMatrix() {
		return matrix;
	}

	@Override
	public QModel getModel() {
		return matrix.getModel();
	}

	@Override
	public String getExpressionString() {
		return expressionString;
	}

	@Override
	public QExpression duplicate() {
		return new Expression(matrix, expressionString);
	}
}
