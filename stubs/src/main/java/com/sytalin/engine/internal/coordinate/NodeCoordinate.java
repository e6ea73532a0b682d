package com.sytalin.engine.internal.coordinate;

/** Stand-in for the host's or the maker's com.sytalin.engine.internal.coordinate.NodeCoordinate: only what the plug-ins call. */
public class NodeCoordinate {
}
