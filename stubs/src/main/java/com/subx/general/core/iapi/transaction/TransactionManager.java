package com.subx.general.core.iapi.transaction;

/** Stand-in for the host's or the maker's com.subx.general.core.iapi.transaction.TransactionManager: only what the plug-ins call. */
public class TransactionManager {
}
