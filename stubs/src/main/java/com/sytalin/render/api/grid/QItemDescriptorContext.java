package com.sytalin.render.api.grid;

/** Stand-in for the host's or the maker's com.sytalin.render.api.grid.QItemDescriptorContext: only what the plug-ins call. */
public interface QItemDescriptorContext extends QNodeContext {

	String getDescriptor();
}
