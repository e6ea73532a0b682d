package com.subx.general.ui.iapi.editors;

import java.awt.Color;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.editors.ParenMatcher: only what the plug-ins call. */
public class ParenMatcher {

	private final JTextComponent component;
	private final Highlighter.HighlightPainter painter = new DefaultHighlighter.DefaultHighlightPainter(new Color(0xCCE0FF));
	private Object highlight;

	/** Highlights the parenthesis matching the one before the caret. */
	public ParenMatcher(JTextComponent component) {
		this.component = component;
		component.addCaretListener(e -> match(e.getDot()));
	}

	private void match(int dot) {
		Highlighter highlighter = component.getHighlighter();
		if (highlight != null)
			highlighter.removeHighlight(highlight);
		highlight = null;
		String text = component.getText();
		if (dot < 1 || dot > text.length())
			return;
		char c = text.charAt(dot - 1);
		int step = c == '(' ? 1 : c == ')' ? -1 : 0;
		if (step == 0)
			return;
		int depth = 0;
		for (int i = dot - 1; i >= 0 && i < text.length(); i += step) {
			char d = text.charAt(i);
			depth += d == '(' ? step : d == ')' ? -step : 0;
			if (depth == 0) {
				try {
					highlight = highlighter.addHighlight(i, i + 1, painter);
				} catch (BadLocationException e) {
					highlight = null;
				}
				return;
			}
		}
	}
}
