package com.subx.general.data.core.iapi.jdbc;

/** Stand-in for the maker's JDBCUtilities (com.subx.general.data.core.iapi.jdbc): connections, statements, SQL types and SQL text checks over java.sql. */

import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.auth.IAuthInfoContext;
import com.subx.jdbc.core.api.DriverNotFoundException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class JDBCUtilities {
	public static Connection getConnection(String url, String driver, IAuthInfoContext context) throws JDBCConnectionException, DriverNotFoundException {
		if (driver != null && !driver.isEmpty()) {
			try {
				Class.forName(driver);
			} catch (ClassNotFoundException e) {
				throw new DriverNotFoundException(driver, e);
			}
		}
		try {
			return DriverManager.getConnection(url);
		} catch (SQLException e) {
			throw new JDBCConnectionException("Cannot connect to " + url + ": " + e.getMessage(), e);
		}
	}

	public static Statement createStatement(Connection connection) throws SQLException {
		return connection.createStatement();
	}

	public static DataType getDataType(int sqlType, int precision, int scale) {
		switch (sqlType) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return DataType.String;
		case Types.BIT:
		case Types.BOOLEAN:
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
			return DataType.Integer;
		case Types.NUMERIC:
		case Types.DECIMAL:
			return scale == 0 && precision > 0 && precision <= 9 ? DataType.Integer : DataType.Double;
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return DataType.Double;
		case Types.DATE:
			return DataType.Date;
		case Types.TIME:
		case Types.TIMESTAMP:
		case Types.TIME_WITH_TIMEZONE:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return DataType.DateTime;
		default:
			throw new IllegalArgumentException("Unsupported SQL type " + sqlType);
		}
	}

	/** Trims the text and its trailing semicolons; with singleStatement, a semicolon left outside quotes is an error. */
	public static String sanitizeSQL(String sql, boolean singleStatement) throws SQLException {
		String text = sql.trim();
		while (text.endsWith(";"))
			text = text.substring(0, text.length() - 1).trim();
		if (singleStatement) {
			char quote = 0;
			for (char c : text.toCharArray()) {
				if (quote != 0) {
					if (c == quote)
						quote = 0;
				} else if (c == '\'' || c == '"')
					quote = c;
				else if (c == ';')
					throw new SQLException("Only one SQL statement is allowed: " + sql);
			}
		}
		return text;
	}
}
