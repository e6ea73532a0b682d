package com.sytalin.engine.api.permission;

/** Stand-in for the host's or the maker's com.sytalin.engine.api.permission.CategoryNodePermissionContext: only what the plug-ins call. */
public class CategoryNodePermissionContext {
}
