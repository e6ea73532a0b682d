package com.sytalin.engine.internal.matrix;

/** Stand-in for the host's or the maker's com.sytalin.engine.internal.matrix.Matrix: only what the plug-ins call. */
import com.sytalin.engine.iapi.QInternalMatrix;
import com.sytalin.engine.internal.category.Category;

public abstract class Matrix implements QInternalMatrix {
	public abstract void _addCategory(Category category, int axis);
}
