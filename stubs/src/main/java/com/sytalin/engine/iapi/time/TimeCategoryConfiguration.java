package com.sytalin.engine.iapi.time;

/** Stand-in for the host's or the maker's com.sytalin.engine.iapi.time.TimeCategoryConfiguration: only what the plug-ins call. */
import com.sytalin.engine.iapi.QInternalCategory;

public abstract class TimeCategoryConfiguration<T> {
	public interface Timeline {
		boolean isModifying();
	}

	public static TimeCategoryConfiguration<?> getTimeConfiguration(QInternalCategory category) {
		return null;
	}

	public static boolean isTime(QInternalCategory category) {
		return getTimeConfiguration(category) != null;
	}

	public abstract Timeline getParent();

	public abstract void modifyInPlace(Runnable operation);
}
