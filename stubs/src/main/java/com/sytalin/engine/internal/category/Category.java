package com.sytalin.engine.internal.category;

/** Stand-in for the host's or the maker's com.sytalin.engine.internal.category.Category: only what the plug-ins call. */
import java.util.List;

import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.iapi.QInternalCategory;

public abstract class Category implements QInternalCategory {
	public static final QInternalCategory.Factory cFactory = new QInternalCategory.Factory() {
		@Override
		public QInternalCategory create() {
			return null;
		}

		@Override
		public QInternalCategory create(String name) {
			return null;
		}

		@Override
		public QInternalCategory create(List<? extends QItem> items) {
			return null;
		}

		@Override
		public boolean created(Object object) {
			return object instanceof QCategory;
		}

		@Override
		public String getLabel() {
			return "Category";
		}

		@Override
		public Class<? extends QCategory> getProducedType() {
			return QCategory.class;
		}
	};
}
