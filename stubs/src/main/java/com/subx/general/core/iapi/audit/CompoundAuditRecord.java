package com.subx.general.core.iapi.audit;

/** Stand-in for the maker's CompoundAuditRecord (com.subx.general.core.iapi.audit): one audit record that swallows the records posted until it ends. */
public class CompoundAuditRecord {
	private boolean open = true;

	public static CompoundAuditRecord beginCompoundRecord(String description) {
		AuditRecordBus.instance().postAuditEvent(description);
		AuditRecordBus.instance().beginSuppressSubRecords();
		return new CompoundAuditRecord();
	}

	public void endRecord() {
		if (open) {
			open = false;
			AuditRecordBus.instance().endSuppressSubRecords();
		}
	}
}
