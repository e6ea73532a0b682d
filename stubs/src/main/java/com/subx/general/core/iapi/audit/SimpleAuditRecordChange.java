package com.subx.general.core.iapi.audit;

/** Stand-in for the maker's SimpleAuditRecordChange (com.subx.general.core.iapi.audit): posts one audit record. */
public class SimpleAuditRecordChange {
	public static void postAuditRecordChange(String description) {
		AuditRecordBus.instance().postAuditEvent(description);
	}
}
