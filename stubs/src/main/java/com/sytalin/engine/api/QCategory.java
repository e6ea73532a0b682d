package com.sytalin.engine.api;

/** Stand-in for the host's or the maker's com.sytalin.engine.api.QCategory: only what the plug-ins call. */
import java.util.List;

import com.subx.general.core.api.factory.IFactory;
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.INotifier;
import com.sytalin.engine.iapi.QInternalCategory;

public interface QCategory extends QParentNode, INotifier {
	interface Factory extends IFactory<QCategory> {
		QCategory create(String name);
	}

	Factory cFactory = QInternalCategory.getFactory();

	interface Listener extends IListener {
		void categoryNodeDidRename(QCategory sender, QNode node, String oldName, String newName);

		void categoryItemDescriptorWillRemove(QCategory sender, String descriptor);

		void categoryGroupWillRemove(QCategory sender, QGroup group);
	}

	class ListenerAdapter implements Listener {
		@Override
		public void categoryNodeDidRename(QCategory sender, QNode node, String oldName, String newName) {
		}

		@Override
		public void categoryItemDescriptorWillRemove(QCategory sender, String descriptor) {
		}

		@Override
		public void categoryGroupWillRemove(QCategory sender, QGroup group) {
		}
	}

	void setName(String name);

	QModel getModel();

	List<? extends QMatrix> getMatrices();

	QItem getItemAt(int index);

	QItem getFirstItem();

	List<String> getDescriptors();

	void addDescriptor(String descriptor);

	boolean isDataItemCategory();
}
