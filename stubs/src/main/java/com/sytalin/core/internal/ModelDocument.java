/*
 * Holds a model, a frame that the document application sets, and properties keyed by property id;
 * getModelingMatrixViewFor gives null until a frame is set. The delegate logs alerts as warnings,
 * and confirm returns null.
 */
package com.sytalin.core.internal;

/** Stand-in for the host's model document: a model, its document properties, a user delegate that logs, and the frame that shows it when there is a display. */
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

import com.subx.document.core.iapi.IUserDelegate;
import com.subx.document.core.iapi.UserDelegateMessageType;
import com.subx.general.core.api.notification.AbstractNotifier;
import com.subx.general.core.api.property.XProperty;
import com.sytalin.core.api.view.QModelingMatrixView;
import com.sytalin.core.iapi.QInternalModelDocument;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;
import com.sytalin.ui.internal.ModelDocumentFrame;

public class ModelDocument extends AbstractNotifier implements QInternalModelDocument {
	private final QModel model;
	private ModelDocumentFrame frame;
	private final Map<String, Object> properties = new HashMap<>();
	private final IUserDelegate delegate = new IUserDelegate() {
		@Override
		public void alert(String message, String title, UserDelegateMessageType type) {
			LoggerFactory.getLogger(ModelDocument.class).warn("{}: {}", title, message);
		}

		@Override
		public void alertWithDetails(String message, String title, String details, boolean error) {
			LoggerFactory.getLogger(ModelDocument.class).warn("{}: {} ({})", title, message, details);
		}

		@Override
		public com.subx.general.core.api.ReturnState.State confirm(String message, String title, boolean cancelable) {
			return null;
		}
	};

	public ModelDocument(QModel model) {
		this.model = model;
	}

	@Override
	public QModel getModel() {
		return model;
	}

	@Override
	public QModelingMatrixView getModelingMatrixViewFor(QMatrix matrix) {
		return frame == null ? null : frame.getView(matrix);
	}

	/** The document's frame, or null when it has none. */
	public ModelDocumentFrame getFrame() {
		return frame;
	}

	void setFrame(ModelDocumentFrame frame) {
		this.frame = frame;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <V> V get(XProperty<?, V> property) {
		return (V) properties.get(property.getId());
	}

	@Override
	public <V> void set(XProperty<?, V> property, V value) {
		properties.put(property.getId(), value);
	}

	@Override
	public List<? extends QMatrix> getAccessibleMatrices() {
		return model.getMatrices();
	}

	@Override
	public IUserDelegate getDelegate() {
		return delegate;
	}
}
