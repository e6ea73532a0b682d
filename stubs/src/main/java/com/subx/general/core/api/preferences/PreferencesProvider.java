package com.subx.general.core.api.preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import com.subx.general.core.api.plugin.ConfigurationScope;

/** Stand-in for the host's or the maker's com.subx.general.core.api.preferences.PreferencesProvider: only what the plug-ins call. */
public class PreferencesProvider {

	private static final PreferencesProvider sInstance = new PreferencesProvider();

	private IPreferences userPreferences;

	public static PreferencesProvider instance() {
		return sInstance;
	}

	public static boolean canCacheValues() {
		return true;
	}

	public synchronized IPreferences getUserPreferences() {
		if (userPreferences == null) {
			userPreferences = new FilePreferences(new File(IConfiguration.getRoot(ConfigurationScope.UserScope), "preferences.properties"));
		}
		return userPreferences;
	}

	private static class FilePreferences implements IPreferences {

		private final File file;
		private final Properties values = new Properties();

		FilePreferences(File file) {
			this.file = file;
			if (file.isFile()) {
				try (InputStream in = new FileInputStream(file)) {
					values.load(in);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		}

		@Override
		public String get(String key, String defaultValue) {
			return values.getProperty(key, defaultValue);
		}

		@Override
		public int getInt(String key, int defaultValue) {
			String value = values.getProperty(key);
			try {
				return value != null ? Integer.parseInt(value.trim()) : defaultValue;
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}

		@Override
		public boolean getBoolean(String key, boolean defaultValue) {
			String value = values.getProperty(key);
			return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
		}

		@Override
		public void put(String key, String value) {
			values.setProperty(key, value);
		}

		@Override
		public void putInt(String key, int value) {
			put(key, Integer.toString(value));
		}

		@Override
		public void putBoolean(String key, boolean value) {
			put(key, Boolean.toString(value));
		}

		@Override
		public void remove(String key) {
			values.remove(key);
		}

		@Override
		public synchronized void flush() {
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				values.store(out, null);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}
}
