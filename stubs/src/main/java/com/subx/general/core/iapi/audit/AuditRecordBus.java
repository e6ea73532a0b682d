package com.subx.general.core.iapi.audit;

/** Stand-in for the host's or the maker's com.subx.general.core.iapi.audit.AuditRecordBus: only what the plug-ins call. */
public class AuditRecordBus {
}
