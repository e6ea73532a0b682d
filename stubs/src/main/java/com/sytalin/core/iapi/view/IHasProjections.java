package com.sytalin.core.iapi.view;

/** Stand-in for the host's or the maker's com.sytalin.core.iapi.view.IHasProjections: only what the plug-ins call. */
import java.util.List;

import com.sytalin.core.api.grid.QProjection;

public interface IHasProjections {
	List<QProjection> getProjections();
}
