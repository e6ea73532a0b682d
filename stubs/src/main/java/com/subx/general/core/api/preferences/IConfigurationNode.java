package com.subx.general.core.api.preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stand-in for the host's or the maker's com.subx.general.core.api.preferences.IConfigurationNode: only what the plug-ins call. */
public class IConfigurationNode {

	private final File file;

	IConfigurationNode(File file) {
		this.file = file;
	}

	static boolean canWrite(File file) {
		File existing = file;
		while (existing != null && !existing.exists()) {
			existing = existing.getParentFile();
		}
		return existing != null && existing.canWrite();
	}

	public File getAsFile() {
		return file;
	}

	public InputStream getInputStream() throws IOException {
		return file.isFile() ? new FileInputStream(file) : null;
	}

	public OutputStream getOutputStream() throws IOException {
		if (!canWrite()) {
			return null;
		}
		file.getParentFile().mkdirs();
		return new FileOutputStream(file);
	}

	public boolean canWrite() {
		return canWrite(file);
	}

	@Override
	public String toString() {
		return file.getPath();
	}
}
