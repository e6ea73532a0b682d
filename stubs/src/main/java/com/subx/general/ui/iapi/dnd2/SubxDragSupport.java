package com.subx.general.ui.iapi.dnd2;

import java.awt.datatransfer.DataFlavor;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.dnd2.SubxDragSupport: only what the plug-ins call. */
public class SubxDragSupport {

	/** A flavor for objects of the given class passed within this virtual machine. */
	public static DataFlavor createDataFlavor(Class<?> type, String name) {
		try {
			return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + type.getName(), name, type.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
