package com.subx.jdbc.ui.iapi.sql;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/** Stand-in for the host's or the maker's com.subx.jdbc.ui.iapi.sql.SQLHighlighter: only what the plug-ins call. */
public class SQLHighlighter {

	private static final Pattern KEYWORDS = Pattern.compile("\\b(SELECT|FROM|WHERE|AND|OR|NOT|NULL|IS|IN|LIKE|BETWEEN|CASE|WHEN|THEN|ELSE|END|AS|"
			+ "JOIN|LEFT|RIGHT|INNER|OUTER|ON|GROUP|BY|ORDER|HAVING|DISTINCT|CAST|COUNT|SUM|MIN|MAX|AVG|COALESCE)\\b", Pattern.CASE_INSENSITIVE);

	/** Shows the SQL keywords of the pane in bold blue, as the text changes. */
	public static void setup(JTextPane pane) {
		pane.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				SwingUtilities.invokeLater(() -> highlight(pane.getStyledDocument()));
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				SwingUtilities.invokeLater(() -> highlight(pane.getStyledDocument()));
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});
	}

	private static void highlight(StyledDocument document) {
		SimpleAttributeSet keyword = new SimpleAttributeSet();
		StyleConstants.setBold(keyword, true);
		StyleConstants.setForeground(keyword, Color.BLUE);
		try {
			String text = document.getText(0, document.getLength());
			document.setCharacterAttributes(0, text.length(), new SimpleAttributeSet(), true);
			Matcher matcher = KEYWORDS.matcher(text);
			while (matcher.find())
				document.setCharacterAttributes(matcher.start(), matcher.end() - matcher.start(), keyword, false);
		} catch (BadLocationException e) {
			throw new IllegalStateException(e);
		}
	}
}
