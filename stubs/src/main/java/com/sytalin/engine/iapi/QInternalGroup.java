package com.sytalin.engine.iapi;

/** Stand-in for the host's or the maker's com.sytalin.engine.iapi.QInternalGroup: only what the plug-ins call. */
import com.sytalin.engine.api.QGroup;

public interface QInternalGroup extends QGroup, QInternalParentNode {
}
