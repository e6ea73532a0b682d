package com.subx.general.core.iapi.privilege;

/** Stand-in for the host's or the maker's com.subx.general.core.iapi.privilege.Priv: only what the plug-ins call. */
public class Priv {
}
