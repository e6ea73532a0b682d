package com.subx.general.ui.iapi;

import com.subx.document.ui.iapi.DocumentUIApplication;

import java.io.IOException;
import java.util.List;

import org.slf4j.LoggerFactory;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.BugReporter: only what the plug-ins call. */
public class BugReporter {

	public String getReport(String stackTrace, List<?> attachments, String userMessage, String email, DocumentUIApplication application) {
		StringBuilder report = new StringBuilder();
		report.append("Java: ").append(System.getProperty("java.version")).append('\n');
		report.append("OS: ").append(System.getProperty("os.name")).append(' ').append(System.getProperty("os.version")).append('\n');
		if (email != null && !email.isEmpty())
			report.append("Contact: ").append(email).append('\n');
		if (userMessage != null)
			report.append('\n').append(userMessage).append('\n');
		report.append('\n').append(stackTrace);
		for (Object attachment : attachments)
			report.append("\nAttachment: ").append(attachment);
		return report.toString();
	}

	/** The stand-in has no report server to send to. */
	public void sendReport(String stackTrace, List<?> attachments, String email, String userMessage, DocumentUIApplication application) throws IOException {
		throw new IOException("No bug report server is configured");
	}

	/** The stand-in logs the report instead of handing it to a browser. */
	public static void submitViaBrowser(String stackTrace, List<?> attachments, String email, String userMessage, DocumentUIApplication application) {
		LoggerFactory.getLogger(BugReporter.class).info("Bug report:\n{}",
				new BugReporter().getReport(stackTrace, attachments, userMessage, email, application));
	}
}
