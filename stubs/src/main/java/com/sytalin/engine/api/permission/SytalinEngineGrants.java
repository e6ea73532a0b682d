package com.sytalin.engine.api.permission;

/** Stand-in for the host's or the maker's com.sytalin.engine.api.permission.SytalinEngineGrants: only what the plug-ins call. */
import com.subx.general.core.api.role.IParentGrantFactory;
import com.subx.general.core.api.role.ParentGrantFactory;
import com.sytalin.engine.api.QModel;

public final class SytalinEngineGrants {
	public static final IParentGrantFactory<QModel> cStructure = new ParentGrantFactory<>(null, "structure", "Structure");

	public static final IParentGrantFactory<QModel> cInteraction = new ParentGrantFactory<>(null, "interaction",
			"Interaction");

	private SytalinEngineGrants() {
	}
}
