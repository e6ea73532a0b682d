package com.subx.general.core.iapi.audit;

/** Stand-in for the maker's SuppressRecordChange (com.subx.general.core.iapi.audit): starts and ends the suppression of sub-records. */
public class SuppressRecordChange {
	public static void postSuppressSubRecordChange() {
		AuditRecordBus.instance().beginSuppressSubRecords();
	}

	public static void postEndSuppressSubRecordChange() {
		AuditRecordBus.instance().endSuppressSubRecords();
	}
}
