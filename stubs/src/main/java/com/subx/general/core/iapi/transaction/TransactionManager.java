package com.subx.general.core.iapi.transaction;

/** Stand-in for the maker's TransactionManager (com.subx.general.core.iapi.transaction): nested transactions per thread; the outermost commit runs the operations queued before commit. */

import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.api.transaction.ITransaction;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class TransactionManager {
	private static final TransactionManager sInstance = new TransactionManager();

	private static class Transaction implements ITransaction {
		final List<VoidOperation> beforeCommit = new ArrayList<>();
		final Set<Object> onceKeys = Collections.newSetFromMap(new IdentityHashMap<>());
	}

	private final ThreadLocal<Deque<Transaction>> stack = ThreadLocal.withInitial(ArrayDeque::new);

	public static TransactionManager instance() {
		return sInstance;
	}

	public ITransaction begin() {
		Transaction transaction = new Transaction();
		stack.get().push(transaction);
		return transaction;
	}

	public boolean isInTransaction() {
		return !stack.get().isEmpty();
	}

	public void commit(ITransaction transaction) {
		Deque<Transaction> transactions = stack.get();
		if (transactions.size() == 1 && transactions.peek() == transaction) {
			Transaction root = transactions.peek();
			try {
				while (!root.beforeCommit.isEmpty()) {
					root.beforeCommit.remove(0).perform();
				}
			} finally {
				transactions.remove(transaction);
			}
		} else {
			transactions.remove(transaction);
		}
	}

	public void rollback(ITransaction transaction, Throwable cause) {
		stack.get().remove(transaction);
	}

	public void performBeforeCommit(VoidOperation operation) {
		Deque<Transaction> transactions = stack.get();
		if (transactions.isEmpty()) {
			operation.perform();
		} else {
			transactions.peekLast().beforeCommit.add(operation);
		}
	}

	public void performBeforeCommitOnce(Object key, VoidOperation operation) {
		Deque<Transaction> transactions = stack.get();
		if (transactions.isEmpty()) {
			operation.perform();
		} else {
			Transaction root = transactions.peekLast();
			if (root.onceKeys.add(key)) {
				root.beforeCommit.add((VoidOperation) () -> {
					root.onceKeys.remove(key);
					operation.perform();
				});
			}
		}
	}

	public void performOutsideTransaction(VoidOperation operation) {
		Deque<Transaction> saved = stack.get();
		stack.set(new ArrayDeque<>());
		try {
			operation.perform();
		} finally {
			stack.set(saved);
		}
	}
}
