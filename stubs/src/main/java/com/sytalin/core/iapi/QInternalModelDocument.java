/*
 * alertUser hands the message to the delegate of the model's document; it does nothing without an
 * installed application or a matching document.
 */
package com.sytalin.core.iapi;

/** Stand-in for the host's or the maker's com.sytalin.core.iapi.QInternalModelDocument: only what the plug-ins call. */
import java.util.List;

import com.subx.document.core.iapi.IUserDelegate;
import com.subx.document.core.iapi.UserDelegateMessageType;
import com.sytalin.core.api.QModelDocument;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;

public interface QInternalModelDocument extends QModelDocument {
	static void alertUser(QModel model, String message, String title, UserDelegateMessageType type) {
		QInternalModelDocumentApplication application = QInternalModelDocumentApplication.cFactory.getInstance();
		QInternalModelDocument document = application != null ? application.getDocumentForModel(model) : null;
		if (document != null) {
			document.getDelegate().alert(message, title, type);
		}
	}

	List<? extends QMatrix> getAccessibleMatrices();

	IUserDelegate getDelegate();
}
