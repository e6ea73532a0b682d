package com.subx.general.core.api.transaction;

/** Stand-in for the host's or the maker's com.subx.general.core.api.transaction.ITransaction: only what the plug-ins call. */
public interface ITransaction {
}
