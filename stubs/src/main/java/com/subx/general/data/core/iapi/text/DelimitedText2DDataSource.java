package com.subx.general.data.core.iapi.text;

/** Stand-in for the host's delimited-text two-dimensional source (com.subx.general.data.core.iapi.text): rows of a text file, the first line naming the columns; each column takes the narrowest type (Integer, Double, Date, DateTime, String) all its values parse as; an empty value is null. */

import com.subx.general.core.api.collection.NameValuePair;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.ITwoDimensionalData;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.data.core.api.ITwoDimensionalDataSourceFactory;
import com.subx.general.data.core.api.TwoDimensionalDataSourceException;
import com.subx.general.data.core.api.XTwoDimensionalDataSourceConfiguration;
import com.subx.general.data.core.api.auth.IAuthInfoContext;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class DelimitedText2DDataSource implements ITwoDimensionalDataSource {
	public static final String cFactoryId = "delimited-text-data";
	public static final Factory cFactory = new Factory();

	public static class Factory implements ITwoDimensionalDataSourceFactory<DelimitedText2DDataSource> {
		@Override
		public DelimitedText2DDataSource create() {
			return new DelimitedText2DDataSource();
		}

		@Override
		public boolean created(Object object) {
			return object instanceof DelimitedText2DDataSource;
		}

		@Override
		public String getRegisteredName() {
			return cFactoryId;
		}

		@Override
		public String getProgressMessage() {
			return "Reading text file";
		}
	}

	private static final DataType[] cTypes = { DataType.Integer, DataType.Double, DataType.Date, DataType.DateTime };

	private String path;
	private String delimiter = ",";
	private String primaryKey;

	public DelimitedText2DDataSource() {
	}

	public DelimitedText2DDataSource(File file, String delimiter, String primaryKey) {
		this.path = file.getAbsolutePath();
		this.delimiter = delimiter;
		this.primaryKey = primaryKey;
	}

	@Override
	public ITwoDimensionalDataSourceFactory<DelimitedText2DDataSource> getFactory() {
		return cFactory;
	}

	@Override
	public ITwoDimensionalData getData(IAuthInfoContext context) throws TwoDimensionalDataSourceException {
		List<String> lines;
		try {
			lines = Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new TwoDimensionalDataSourceException("Cannot read " + path, e);
		}
		lines.removeIf(String::isBlank);
		if (lines.isEmpty())
			throw new TwoDimensionalDataSourceException("No header line in " + path, null);
		String[] names = split(lines.get(0));
		List<String[]> texts = new ArrayList<>();
		for (String line : lines.subList(1, lines.size()))
			texts.add(Arrays.copyOf(split(line), names.length));
		DataType[] types = new DataType[names.length];
		for (int c = 0; c < names.length; c++)
			types[c] = typeOf(texts, c);
		List<Object[]> rows = new ArrayList<>();
		for (String[] text : texts) {
			Object[] row = new Object[names.length];
			for (int c = 0; c < row.length; c++)
				row[c] = isEmpty(text[c]) ? null : types[c].getParser().parse(text[c]);
			rows.add(row);
		}
		return new Data(names, types, rows);
	}

	private String[] split(String line) {
		String[] values = line.split(Pattern.quote(delimiter), -1);
		for (int i = 0; i < values.length; i++)
			values[i] = values[i].trim();
		return values;
	}

	private static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	private static DataType typeOf(List<String[]> texts, int column) {
		for (DataType type : cTypes) {
			if (texts.stream().map(t -> t[column]).allMatch(t -> isEmpty(t) || type.getParser().parse(t) != null))
				return type;
		}
		return DataType.String;
	}

	private class Data implements ITwoDimensionalData {
		private final String[] names;
		private final DataType[] types;
		private final List<Object[]> rows;
		private int row = -1;

		Data(String[] names, DataType[] types, List<Object[]> rows) {
			this.names = names;
			this.types = types;
			this.rows = rows;
		}

		@Override
		public int getColumnCount() {
			return names.length;
		}

		@Override
		public int getRowCount() {
			return rows.size();
		}

		@Override
		public String getColumnName(int column) {
			return names[column];
		}

		@Override
		public DataType getType(int column) {
			return types[column];
		}

		@Override
		public boolean isPrimaryKey(int column) {
			return names[column].equals(primaryKey);
		}

		@Override
		public void rewind() {
			row = -1;
		}

		@Override
		public boolean nextRecord() {
			return ++row < rows.size();
		}

		@Override
		public Object getColumn(int column) {
			return rows.get(row)[column];
		}

		@Override
		public void dispose() {
		}
	}

	@Override
	public NameValuePair[] getDescription() {
		return new NameValuePair[] { new NameValuePair("Delimited text", path) };
	}

	@Override
	public void storeConfiguration(XTwoDimensionalDataSourceConfiguration config, Object context) {
		config.put("path", path);
		config.put("delimiter", delimiter);
		if (primaryKey != null)
			config.put("primary-key", primaryKey);
	}

	@Override
	public void readConfiguration(XTwoDimensionalDataSourceConfiguration config, Object context) {
		path = (String) config.get("path");
		delimiter = (String) config.get("delimiter");
		primaryKey = (String) config.get("primary-key");
	}

	@Override
	public long getLastModified() {
		return new File(path).lastModified();
	}

	@Override
	public void shutdown() {
	}
}
