package com.sytalin.engine.iapi;

/** Stand-in for the host's or the maker's com.sytalin.engine.iapi.QInternalModel: only what the plug-ins call. */
import java.util.List;
import java.util.Map;

import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;

public interface QInternalModel extends QModel {
	QMatrix createEmptyMatrix(String name);

	List<? extends QCategory> getCategories();

	QInternalMatrix getDummyTable();

	Map<String, Object> getEnvironment();
}
