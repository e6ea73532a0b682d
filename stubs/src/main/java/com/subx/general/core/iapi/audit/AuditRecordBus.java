package com.subx.general.core.iapi.audit;

/** Stand-in for the maker's AuditRecordBus (com.subx.general.core.iapi.audit): audit records go to the "audit" log; sub-records of a suppressed or compound record are dropped. */

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditRecordBus {
	private static final AuditRecordBus sInstance = new AuditRecordBus();
	private static final Logger sLog = LoggerFactory.getLogger("audit");

	private final ThreadLocal<int[]> suppressDepth = ThreadLocal.withInitial(() -> new int[1]);
	private final ThreadLocal<Boolean> transactionAsRoot = ThreadLocal.withInitial(() -> Boolean.FALSE);

	public static AuditRecordBus instance() {
		return sInstance;
	}

	public void setUseTransactionAsRootRecord(boolean useTransaction) {
		transactionAsRoot.set(useTransaction);
	}

	public void postAuditEvent(String description) {
		if (suppressDepth.get()[0] == 0) {
			sLog.info(transactionAsRoot.get() ? "[transaction] {}" : "{}", description);
		}
	}

	public void beginSuppressSubRecords() {
		suppressDepth.get()[0]++;
	}

	public void endSuppressSubRecords() {
		int[] depth = suppressDepth.get();
		if (depth[0] > 0) {
			depth[0]--;
		}
	}
}
