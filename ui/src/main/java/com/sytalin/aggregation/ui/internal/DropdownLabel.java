/*
 * A label that shows the current value of a DropdownSource as text, after a small wedge icon;
 * pressing on the wedge opens a popup menu of the source's values. Choosing a value writes it back
 * to the source and refreshes the text. Text comes from a converter function, which by default is
 * toString passed through SQLUtilities.unsqlify. A null source is replaced by an empty one, so the
 * label shows no text and an empty menu. Subclasses can override cancelled to react when the menu
 * closes without a choice.
 */
package com.sytalin.aggregation.ui.internal;

import com.subx.jdbc.core.iapi.SQLUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class DropdownLabel<T> extends JLabel {
	
	DropdownSource<T> source;
	Function<T, String> converter;
	JPopupMenu menu;
	
	
	public DropdownLabel() {
		this(null);
	}
	
	public DropdownLabel(DropdownSource<T> aSource) {
		this(aSource, null);
	}
	public DropdownLabel(DropdownSource<T> aSource, Function<T, String> labelConverter) {
		
		// The converter is set before the source, because both setters call updateValue and the
		// text must never be built with a null converter.
		setLabelConverter(labelConverter);
		setSource(aSource);
		
		//setup icon as pulldown wedge
		final Icon dropDownIcon = Images.instance().getIcon("pulldown_wedge.png");
		setIcon(dropDownIcon);
		setIconTextGap(1);
		setBorder(new EmptyBorder(0, 2, 0, 2));
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// Only a press whose x is no more than the wedge icon's width opens the menu, so
				// clicks on the text do nothing; consumed events and a disabled label are ignored.
				if (!e.isConsumed() 
						&& isEnabled() 
						&& e.getPoint().getX() <= dropDownIcon.getIconWidth()) {
					
					//show pop up menu for choosing a value
					menu = new JPopupMenu();
					
					// The menu is rebuilt on every press from the source's current values; an
					// empty list shows an empty popup.
					for (T value : source.getValues()) {
						menu.add(new AbstractAction(getLabel(value)) {

							@Override
							public void actionPerformed(ActionEvent e) {
								source.setValue(value);
								// The text is reread from source.getValue rather than taken from
								// the chosen value, so a source that adjusts or rejects the value
								// is shown as it stands.
								updateValue();
							}
							
						});
					}
					
					menu.addPopupMenuListener(new PopupMenuListener() {
						
						@Override public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}
						@Override public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
						@Override
						public void popupMenuCanceled(PopupMenuEvent e) {
							cancelled();
						}
					});
					
					// The popup is anchored at the label's bottom-left corner, just below the
					// text.
					menu.show(DropdownLabel.this, 0, getHeight());
					
				}
			};
		});
		
		updateValue();
	}
	
	public void setLabelConverter(Function<T, String> labelConverter) {
		converter = labelConverter;
		
		if (converter == null) {
			// With the default converter a null value gives null text; any other value is
			// converted with toString and then unsqlify.
			converter = t->Optional.ofNullable(t).map(Object::toString)
					.map(SQLUtilities::unsqlify).orElse(null);
		}
		updateValue();
	}
	
	public void setSource(DropdownSource<T> aSource) {
		if (aSource == null) {
			source = new DropdownSource<T>() {
				
				@Override public T getValue() {return null;}
				@Override public List<T> getValues() { return Collections.emptyList(); }
				@Override public void setValue(T value) { }
			};
		} else {
			source = aSource;
		}
		updateValue();
	}
	
	protected String getLabel(T value) {
		return converter.apply(value);
	}
	
	public void updateValue() {
		// The source is still null while the constructor's setLabelConverter call runs, because
		// setSource comes after it.
		if (source != null) {
			setText(getLabel(source.getValue()));
		} else {
			setText(null);
		}
	}
	
	/**
	 * Called when the popup is cancelled; does nothing unless a subclass overrides it.
	 */
	protected void cancelled() {
		
		
	}
	
	public interface DropdownSource<T> {

		List<T> getValues();
		
		T getValue();

		void setValue(T value);
	}
}
