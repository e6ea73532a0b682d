package com.subx.general.core.iapi.util;

/** Stand-in for the maker's FileUtilities (com.subx.general.core.iapi.util): only what the plug-ins call. */

import java.io.File;

public class FileUtilities {
	public static File[] listFiles(File directory) {
		File[] files = directory.listFiles();
		return files != null ? files : new File[0];
	}
}
