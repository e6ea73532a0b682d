package com.subx.general.core.iapi.role;

/** Stand-in for the maker's CurrentSession (com.subx.general.core.iapi.role): the single local user's session; it holds every grant except those withheld from it, and insecure sections run without grant checks. */

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.api.permission.PermissionException;
import com.subx.general.core.api.role.IGrantFactory;
import com.subx.general.core.api.role.XGrant;
import com.subx.general.core.iapi.transaction.TransactionManager;

public class CurrentSession {
	private static final Set<IGrantFactory<?, ?>> withheld = ConcurrentHashMap.newKeySet();
	private static final ThreadLocal<int[]> insecureDepth = ThreadLocal.withInitial(() -> new int[1]);

	/** Takes a grant (and the grants below it) from the session, as a role without it would. */
	public static void withhold(IGrantFactory<?, ?> factory) {
		withheld.add(factory);
	}

	public static void restore(IGrantFactory<?, ?> factory) {
		withheld.remove(factory);
	}

	public static void assertGrant(XGrant<?, ?> grant) {
		if (insecureDepth.get()[0] > 0) {
			return;
		}
		for (IGrantFactory<?, ?> factory = grant.getFactory(); factory != null; factory = factory.getParent()) {
			if (withheld.contains(factory)) {
				throw new PermissionException("The current session lacks the grant " + grant);
			}
		}
	}

	public static void performInsecurely(VoidOperation operation) {
		performInsecurely(() -> {
			operation.perform();
			return null;
		});
	}

	public static <T> T performInsecurely(Supplier<T> operation) {
		insecureDepth.get()[0]++;
		try {
			return operation.get();
		} finally {
			insecureDepth.get()[0]--;
		}
	}

	public static void performInsecurelyOutsideTransaction(VoidOperation operation) {
		TransactionManager.instance().performOutsideTransaction(() -> performInsecurely(operation));
	}
}
