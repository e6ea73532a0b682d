/*
 * Shows a dialog reporting an AggregatorSQLException and lets the user view, send or dismiss a bug
 * report. reportError builds the dialog on the event dispatch thread, and the constructor captures
 * the stack trace once. initPanel binds the email text field to the email field, so viewing and
 * sending use whatever was typed. The report's user message lists the data source's description
 * pairs. Sending falls back to browser submission when it throws, and both sending and dismissing
 * hide and dispose the dialog.
 */
package com.sytalin.aggregation.ui.internal;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.sql.AggregatorSQLException;
import com.subx.document.ui.iapi.DocumentUIApplication;
import com.subx.document.ui.iapi.ExceptionReporter;
import com.subx.general.core.api.collection.NameValuePair;
import com.subx.general.core.iapi.logging.StaticLoggerFactory;
import com.subx.general.ui.api.actions.swing.SimpleAction;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.iapi.BugReporter;
import com.subx.general.ui.iapi.UIUtilities;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.dialogs.SubxDialog;
import com.subx.general.ui.iapi.widgets.TextField;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

public class SQLExceptionReporter {
	SubxDialog uncaughtExceptionDialog;
	private String stackTrace;
	private String email; // save the user's response here, so it carries over when the report is shown/submitted
	AggregatorSQLException ae;
	JCheckBox checkbox;

	/**
	 * Runs the dialog setup at once on the event dispatch thread, otherwise queues it there.
	 */
	public static void reportError(Component parent, AggregatorSQLException e) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				SubxDialog dialog = SubxDialog.createDialog(parent, Messages.getString("SQLExceptionReporter_Title"), true);
				SQLExceptionReporter reporter = new SQLExceptionReporter(dialog, e);
				dialog.setContentPane(reporter.initPanel());
				dialog.pack();
				dialog.pack();
				dialog.centerToOwner();
				dialog.setVisible(true);
			}
		};
		if (!EventQueue.isDispatchThread()) {
			EventQueue.invokeLater(r);
		} else {
			r.run();
		}
	}

	public SQLExceptionReporter(SubxDialog dialog, AggregatorSQLException e) {
		uncaughtExceptionDialog = dialog;
		this.ae = e;
		// Generated once, so the viewed and the sent report carry the same trace.
		stackTrace = ExceptionReporter.generateStackTrace(ae);
	}

	public JPanel initPanel() {
		StringBuilder b = new StringBuilder();
		b.append(Messages.getString("SQLExceptionReporter_MessagePara1"));
		b.append(Messages.getString("SQLExceptionReporter.MessagePara2"));
		UpdatablePanel contentPane = new UpdatablePanel();
		contentPane.setLayout(new MigLayout("insets dialog"));
		JTextArea messageArea = UIUtilities.createNonInteractiveTextArea(contentPane, b.toString());
		Font font = messageArea.getFont();
		// The message text is one point larger than the default font; the email label keeps the
		// original size.
		messageArea.setFont(font.deriveFont(font.getSize2D() + 1));
		contentPane.add(messageArea, "growx, pushx, w 400:450:, wrap");
		JLabel contactLabel = new JLabel(Messages.getString("SQLExceptionReporter.EmailPrompt"));
		contactLabel.setFont(font);
		contentPane.add(contactLabel, "gaptop 10,wrap");
		// The getter and setter lambdas read and write the email field, so typed text persists
		// across view and send.
		TextField<String> emailField = new TextField<>(new ValueAction<String>(() -> email, v -> email = v), 30, true);
		emailField.setPromptText(Messages.getString("SQLExceptionReporter.EmailLabel"));
		contentPane.add(emailField, "wrap");

		JButton detailButton = new JButton(new SimpleAction(Messages.getString("SQLExceptionReporter.ViewReportButton"), this::showReport));
		ExceptionReporter.styleAsHyperlink(detailButton);
		JButton okButton = new JButton(new SimpleAction(Messages.getString("SQLExceptionReporter.SendReportButton"), this::closeAndSubmitReport));
		JButton cancelButton = new JButton(new SimpleAction(Messages.getString("SQLExceptionReporter.DismissButton"), this::dismiss));
		JPanel buttonPanel = new JPanel(new MigLayout("insets 0"));
		// split 3 keeps the three buttons in one cell, and the ok, cancel and help2 tags let
		// MigLayout order them by platform button conventions.
		buttonPanel.add(okButton, "pushx, split 3, tag ok");
		buttonPanel.add(cancelButton, "tag cancel");
		buttonPanel.add(detailButton, "tag help2");
		contentPane.add(buttonPanel, "alignx right, aligny bottom, spanx, pushx, growx, pushy 1, gaptop 10");

		contentPane.update();
		return contentPane;
	}

	protected void showReport() {
		BugReporter reporter = new BugReporter();
		String report = reporter.getReport(stackTrace, Collections.emptyList(), getUserMessage(), email, DocumentUIApplication.runningInstance());
		ExceptionReporter.showReport(uncaughtExceptionDialog, report);
	}

	/**
	 * Starts with the localized header and adds one "name: value" line per description pair; a
	 * pair Server and db1 adds "Server: db1" and a newline.
	 */
	private String getUserMessage() {
		IAggregatedDataSource ds = ae.getDataSource();
		NameValuePair[] fields = ds.getDescription();
		StringBuilder b = new StringBuilder(Messages.getString("SQLExceptionReporter_UserMsg"));
		for (NameValuePair field : fields) {
			b.append(field.getName()).append(": ").append(field.getValue()).append("\n");
		}
		return b.toString();
	}

	/**
	 * If creating or sending the report throws, a warning is logged and submission is attempted
	 * through the browser; the dialog is dismissed in either case.
	 */
	public void closeAndSubmitReport() {
		BugReporter reporter = null;
		try {
			reporter = new BugReporter();
			reporter.sendReport(stackTrace, Collections.emptyList(), email, getUserMessage(), DocumentUIApplication.runningInstance());
		} catch (Exception e) {
			StaticLoggerFactory.getLogger(SQLExceptionReporter.class).warn("While submitting exception report:", e);
			BugReporter.submitViaBrowser(stackTrace, Collections.emptyList(), email, getUserMessage(), DocumentUIApplication.runningInstance());
		}
		dismiss();
	}

	/**
	 * Hides the dialog, then disposes it to release its window resources.
	 */
	public void dismiss() {
		uncaughtExceptionDialog.setVisible(false);
		uncaughtExceptionDialog.dispose();
	}
}
