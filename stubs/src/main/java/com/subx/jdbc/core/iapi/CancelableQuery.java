package com.subx.jdbc.core.iapi;

/** Stand-in for the maker's CancelableQuery (com.subx.jdbc.core.iapi): runs a query that an interrupt of the calling thread cancels. */

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class CancelableQuery {
	public static ResultSet executeCancelableQuery(Statement statement, String sql) throws SQLException {
		Thread caller = Thread.currentThread();
		Thread watcher = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				if (caller.isInterrupted()) {
					try {
						statement.cancel();
					} catch (SQLException e) {
						// the query ends by itself
					}
					return;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "cancelable-query");
		watcher.setDaemon(true);
		watcher.start();
		try {
			return statement.executeQuery(sql);
		} finally {
			watcher.interrupt();
		}
	}
}
