package com.subx.general.core.api.progress;

/** Stand-in for the host's or the maker's com.subx.general.core.api.progress.IProgressManager: only what the plug-ins call. */
public interface IProgressManager {

	void updateTitle(String title);

	void update(String message);

	void update(double fraction);

	void startCanCancel();

	void endCanCancel();

	void checkCanceled();

	void suppressCancel();
}
