package com.sytalin.engine.api;

/** Stand-in for the host's or the maker's com.sytalin.engine.api.QExpression: only what the plug-ins call. */
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.INotifier;
import com.subx.general.core.api.region.XCoordinate;
import com.subx.general.core.api.region.XRange;

public interface QExpression extends INotifier {
	interface Listener extends IListener {
		void expressionValueChanged(QExpression sender, XRange range);

		void expressionDidInvalidate(QExpression sender);

		void expressionDidRevalidate(QExpression sender);
	}

	QMatrix getMatrix();

	QModel getModel();

	String getExpressionString();

	String getError();

	boolean isActive();

	void reparse();

	void release();

	QExpression duplicate();

	QValue evaluate(XCoordinate location);

	QValueList evaluateValues(XCoordinate location);
}
