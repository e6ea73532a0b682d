package com.subx.general.core.iapi.util;

/** Stand-in for the maker's FileUtils (com.subx.general.core.iapi.util): only what the plug-ins call. */

import java.io.File;

public class FileUtils {
	public static boolean delete(File file) {
		File[] children = file.isDirectory() ? file.listFiles() : null;
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}
}
