package com.sytalin.datalink.core.iapi.source.jdbc;

/** Stand-in for the host's ConnectionUtilities (com.sytalin.datalink.core.iapi.source.jdbc): the JDBC URL a connection info stands for in a model. */

import com.sytalin.engine.iapi.QInternalModel;
import com.subx.jdbc.core.api.ConnectionInfo;

public class ConnectionUtilities {
	/** The host keeps no model-specific connection settings in this stand-in, so the URL is the connection info's own. */
	public static String resolveConnection(ConnectionInfo connectionInfo, QInternalModel model) {
		return connectionInfo.getUrl();
	}
}
