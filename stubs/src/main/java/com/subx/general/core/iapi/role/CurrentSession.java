package com.subx.general.core.iapi.role;

/** Stand-in for the maker's CurrentSession (com.subx.general.core.iapi.role): the single local user's session, which holds every grant, so insecure sections simply run. */

import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.api.role.XGrant;
import com.subx.general.core.iapi.transaction.TransactionManager;

import java.util.function.Supplier;

public class CurrentSession {
	public static void assertGrant(XGrant<?, ?> grant) {
	}

	public static void performInsecurely(VoidOperation operation) {
		operation.perform();
	}

	public static <T> T performInsecurely(Supplier<T> operation) {
		return operation.get();
	}

	public static void performInsecurelyOutsideTransaction(VoidOperation operation) {
		TransactionManager.instance().performOutsideTransaction(operation);
	}
}
