package com.subx.general.core.iapi.change;

/** Stand-in for the maker's SingletonAfterChange (com.subx.general.core.iapi.change): runs an action once per key before the current transaction commits (at once outside a transaction). */

import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.iapi.role.CurrentSession;
import com.subx.general.core.iapi.transaction.TransactionManager;

public class SingletonAfterChange {
	public static void post(Runnable action, boolean insecure, Object key) {
		TransactionManager.instance().performBeforeCommitOnce(key, (VoidOperation) () -> {
			if (insecure) {
				CurrentSession.performInsecurely((VoidOperation) action::run);
			} else {
				action.run();
			}
		});
	}
}
