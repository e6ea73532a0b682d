package com.sytalin.engine.internal.category;

/** Stand-in for the host's com.sytalin.engine group: a named node holding items and groups. */
import java.util.ArrayList;

import com.sytalin.engine.iapi.QInternalGroup;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.sytalin.engine.api.QMatrix;

public class Group extends ParentNode implements QInternalGroup {
	@Override
	public void ungroup() {
		Category category = (Category) getCategory();
		if (category != null) {
			for (QMatrix matrix : category.getMatrices()) {
				QInternalMatrix.cCanUngroupGroup.assertPermission((QInternalMatrix) matrix, this);
			}
		}
		int index = parent.children.indexOf(this);
		parent.children.remove(index);
		for (Node child : new ArrayList<>(children)) {
			child.parent = parent;
			parent.children.add(index++, child);
		}
		children.clear();
		parent = null;
	}
}
