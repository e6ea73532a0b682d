package com.sytalin.ui.internal;

/**
 * Stand-in for the host's document window: a plain Swing frame of an open model document with a spreadsheet view of
 * each matrix of the model (one tab each) and a menu of the actions declared at com.sytalin.ui.actions. Each action is
 * created from its class and set up with its declaration's attributes; when the menu opens, each is updated from the
 * current selection, and a picked action is performed with this frame as its context (the frame, the selected view,
 * and the view's selection), in a transaction unless the action runs outside one. The frame lays its views out
 * again after each action and operation. Its File menu saves the document to a file and opens one, and opens a
 * preferences dialog of the panes declared at com.subx.general.ui.preferencePanes. Beside the views it shows the panels
 * declared at com.sytalin.ui.documentPanels (created with the frame, updated with the views), and each view's tab shows
 * the matrix's icon with the decorators declared at com.sytalin.ui.iconDecorators.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import com.subx.framework.Element;
import com.subx.framework.Extension;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.api.transaction.ITransaction;
import com.subx.general.core.iapi.transaction.TransactionManager;
import com.subx.general.ui.api.actions.AbstractContextAction;
import com.subx.general.ui.api.actions.AbstractContextInspectorAction;
import com.subx.general.ui.api.actions.XAction;
import com.subx.general.ui.api.actions.XActionEvent;
import com.subx.general.ui.api.preferences.IPreferencesPane;
import com.subx.general.ui.api.widgets.IUpdatable;
import com.sytalin.core.api.QModelDocument;
import com.sytalin.core.iapi.QInternalModelDocumentApplication;
import com.sytalin.core.internal.ModelDocument;
import com.sytalin.core.internal.ModelDocumentApplication;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.sytalin.ui.api.general.IIconDecorator;
import com.sytalin.ui.api.general.QDecoratedIcon;
import com.sytalin.ui.internal.grid.SpreadsheetView;

public class ModelDocumentFrame implements QModelDocumentFrame {
	private final QModelDocument document;
	private final JFrame frame = new JFrame("Model");
	private final JTabbedPane tabs = new JTabbedPane();
	private final Map<QMatrix, SpreadsheetView> views = new LinkedHashMap<>();
	private final List<Component> panels = new ArrayList<>();

	/** An action declared at com.sytalin.ui.actions, with the XAction it updates. */
	private static final class DeclaredAction {
		final AbstractContextAction action;
		final XAction xaction = new XAction();
		final JMenuItem item;

		DeclaredAction(Element declaration) throws Exception {
			action = (AbstractContextAction) Class.forName(declaration.getAttribute("class")).getDeclaredConstructor().newInstance();
			xaction.setName(declaration.getAttribute("label"));
			action.setup(xaction, new LinkedHashMap<>(declaration.getAttributes()));
			item = action instanceof AbstractContextInspectorAction ? new JCheckBoxMenuItem() : new JMenuItem();
		}
	}

	public ModelDocumentFrame(QModelDocument document, Runnable onClose) {
		this.document = document;
		JMenu menu = new JMenu("Actions");
		List<DeclaredAction> actions = new ArrayList<>();
		for (Extension extension : Extension.getExtensions("com.sytalin.ui", "actions")) {
			for (Element declaration : extension.getElements()) {
				try {
					DeclaredAction declared = new DeclaredAction(declaration);
					declared.item.addActionListener(e -> perform(declared.action));
					actions.add(declared);
					menu.add(declared.item);
				} catch (Exception e) {
					throw new IllegalStateException("Cannot create the action " + declaration.getAttribute("class"), e);
				}
			}
		}
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				actions.forEach(ModelDocumentFrame.this::update);
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
		JMenu file = new JMenu("File");
		file.add(new JMenuItem("Save...")).addActionListener(e -> chooseFile(true));
		file.add(new JMenuItem("Open...")).addActionListener(e -> chooseFile(false));
		file.add(new JMenuItem("Preferences...")).addActionListener(e -> showPreferences());
		JMenuBar bar = new JMenuBar();
		bar.add(file);
		bar.add(menu);
		frame.setJMenuBar(bar);
		JPanel side = new JPanel(new GridLayout(0, 1));
		for (Object panel : declared("com.sytalin.ui", "documentPanels", null, this))
			side.add((Component) panel);
		panels.addAll(List.of(side.getComponents()));
		frame.add(panels.isEmpty() ? tabs : new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, side, tabs));
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				onClose.run();
			}
		});
		refresh();
		frame.setSize(900, 600);
		frame.setVisible(true);
	}

	/**
	 * New instances of the classes declared at the extension point (its elements of the name, or all when the name is
	 * null), each made with the frame when one is given.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> declared(String pluginId, String point, String name, QModelDocumentFrame frame) {
		List<T> instances = new ArrayList<>();
		for (Extension extension : Extension.getExtensions(pluginId, point))
			for (Element element : extension.getElements())
				if (name == null || element.getName().equals(name))
					try {
						Class<?> type = Class.forName(element.getAttribute("class"));
						instances.add((T) (frame != null ? type.getConstructor(QModelDocumentFrame.class).newInstance(frame) : type.getDeclaredConstructor().newInstance()));
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException("Cannot create " + element.getAttribute("class"), e);
					}
		return instances;
	}

	/** A dialog of the declared preference panes: OK commits each, Cancel cancels each. */
	private void showPreferences() {
		List<IPreferencesPane> panes = declared("com.subx.general.ui", "preferencePanes", null, null);
		JTabbedPane tabbed = new JTabbedPane();
		for (IPreferencesPane pane : panes) {
			pane.reset();
			tabbed.addTab(pane.getPane().getName() != null ? pane.getPane().getName() : "Preferences", pane.getPane());
		}
		int answer = JOptionPane.showConfirmDialog(frame, tabbed, "Preferences", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		for (IPreferencesPane pane : panes) {
			if (answer == JOptionPane.OK_OPTION)
				pane.commit();
			else
				pane.cancel();
		}
	}

	/** Saves the document to a file, or opens a document from one, that the user chooses. */
	private void chooseFile(boolean save) {
		JFileChooser chooser = new JFileChooser();
		if ((save ? chooser.showSaveDialog(frame) : chooser.showOpenDialog(frame)) != JFileChooser.APPROVE_OPTION)
			return;
		ModelDocumentApplication application = (ModelDocumentApplication) QInternalModelDocumentApplication.cFactory.getInstance();
		try {
			if (save)
				application.save((ModelDocument) document, chooser.getSelectedFile());
			else
				application.open(chooser.getSelectedFile());
		} catch (IOException | RuntimeException e) {
			JOptionPane.showMessageDialog(frame, e.getMessage(), save ? "Save" : "Open", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void update(DeclaredAction declared) {
		declared.action.update(declared.xaction, this);
		declared.item.setText(declared.xaction.getName());
		declared.item.setToolTipText(declared.xaction.getTooltip());
		declared.item.setEnabled(declared.xaction.isEnabled());
		if (declared.action instanceof AbstractContextInspectorAction)
			declared.item.setSelected(Boolean.TRUE.equals(((AbstractContextInspectorAction<?>) declared.action).getValue(this)));
	}

	private void perform(AbstractContextAction action) {
		if (action.runInTransaction())
			perform(null, () -> action.performAction(this, new XActionEvent()));
		else
			try {
				action.performAction(this, new XActionEvent());
			} finally {
				refresh();
			}
	}

	/** Shows a view of each matrix of the model and lays each out again. */
	public void refresh() {
		List<? extends QMatrix> matrices = getModel().getMatrices();
		views.keySet().removeIf(m -> {
			if (!matrices.contains(m))
				tabs.remove(views.get(m));
			return !matrices.contains(m);
		});
		for (QMatrix matrix : matrices) {
			SpreadsheetView view = views.get(matrix);
			if (view == null) {
				views.put(matrix, view = new SpreadsheetView(this, (QInternalMatrix) matrix));
				tabs.addTab(matrix.getName(), new MatrixIcon(view), view);
			} else {
				view.refresh();
				tabs.setTitleAt(tabs.indexOfComponent(view), matrix.getName());
			}
		}
		updatePanels();
	}

	/** The icon of a matrix's view: a small grid, with the marks of the declared decorators that decorate the view. */
	private final class MatrixIcon implements Icon {
		private final List<IIconDecorator> decorators = new ArrayList<>();
		private final QDecoratedIcon icon;

		MatrixIcon(SpreadsheetView view) {
			icon = new QDecoratedIcon(view);
			for (IIconDecorator declared : ModelDocumentFrame.<IIconDecorator>declared("com.sytalin.ui", "iconDecorators", null, null)) {
				IIconDecorator decorator = declared.clone();
				if (decorator.canDecorate(view)) {
					decorator.setup(icon);
					decorators.add(decorator);
				}
			}
			view.setIconChanged(tabs::repaint);
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(Color.GRAY);
			for (int line = 0; line <= 12; line += 4) {
				g.drawLine(x + 2, y + 2 + line, x + 14, y + 2 + line);
				g.drawLine(x + 2 + line, y + 2, x + 2 + line, y + 14);
			}
			for (IIconDecorator decorator : decorators)
				decorator.paintIcon(icon, c, g, x, y);
		}

		@Override
		public int getIconWidth() {
			return 16;
		}

		@Override
		public int getIconHeight() {
			return 16;
		}
	}

	/** Updates the declared panels that update. */
	private void updatePanels() {
		for (Component panel : panels)
			if (panel instanceof IUpdatable)
				((IUpdatable) panel).update();
	}

	/** The view of the matrix, or null. */
	public SpreadsheetView getView(QMatrix matrix) {
		return views.get(matrix);
	}

	private SpreadsheetView getSelectedView() {
		return (SpreadsheetView) tabs.getSelectedComponent();
	}

	/** The frame, the selected view (its component too) and the view's selection: the first of them of the type. */
	@Override
	public <T> T getInterface(Class<T> type) {
		List<Object> context = new ArrayList<>();
		SpreadsheetView view = getSelectedView();
		if (view != null) {
			context.addAll(view.getSelection());
			context.add(view);
		}
		context.add(this);
		for (Object candidate : context)
			if (type.isInstance(candidate))
				return type.cast(candidate);
		return null;
	}

	@Override
	public void perform(String name, VoidOperation operation) {
		ITransaction transaction = TransactionManager.instance().begin();
		try {
			operation.perform();
			TransactionManager.instance().commit(transaction);
		} catch (RuntimeException e) {
			TransactionManager.instance().rollback(transaction, e);
			throw e;
		} finally {
			refresh();
		}
	}

	@Override
	public void perform(String progressMessage, String undoName, VoidOperation operation) {
		perform(undoName, operation);
	}

	@Override
	public JFrame getFrame() {
		return frame;
	}

	@Override
	public QModel getModel() {
		return document.getModel();
	}

	@Override
	public QModelDocument getModelDocument() {
		return document;
	}
}
