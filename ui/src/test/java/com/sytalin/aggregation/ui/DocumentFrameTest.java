/*
 * End-to-end tests of the aggregation UI in a real document window. Each test opens a new document
 * whose matrix is linked to a table of an in-memory H2 database. It then drives menu items,
 * dialogs, the data sources tree, header painting and drag and drop as a user would, and checks
 * category item names and cell strings. Swing work runs on the event thread through onEdt. Actions
 * that may open a modal dialog start with invokeLater, so the test thread stays free to find the
 * dialog with await, change its widgets and press a button. The database, application and
 * framework are set up once and shared by all tests.
 */
package com.sytalin.aggregation.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.awt.event.MouseEvent;
import java.awt.Point;
import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.DebugGraphics;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.subx.framework.Framework;
import com.subx.general.data.core.api.Sort;
import com.subx.general.data.core.iapi.text.DelimitedText2DDataSource;
import com.subx.general.ui.iapi.widgets.CheckBox;
import com.subx.general.ui.iapi.widgets.DoubleTextField;
import com.subx.general.ui.iapi.widgets.IntegerTextField;
import com.subx.jdbc.core.api.ConnectionInfo;
import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.XTwoDimensionalDataAggregatedDataSource;
import com.sytalin.aggregation.core.api.XDataNavPreferences;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataItem;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.core.api.sql.XSQLAggregatedDataSource;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAggregationMatrix;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnCovariance;
import com.sytalin.aggregation.core.internal.sql.SQLFunctionSummarizerFactory;
import com.sytalin.aggregation.core.internal.sql.SQLWeightedAverageSummarizer;
import com.sytalin.aggregation.ui.internal.actions.Messages;
import com.sytalin.core.internal.ModelDocument;
import com.sytalin.core.internal.ModelDocumentApplication;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;
import com.sytalin.engine.iapi.QInternalNode;
import com.sytalin.engine.api.QNode;
import com.sytalin.ui.internal.ModelDocumentFrame;
import com.sytalin.aggregation.ui.internal.DateFieldStandardSetupPanel;
import com.sytalin.aggregation.ui.internal.DropdownLabel;
import com.sytalin.aggregation.ui.internal.PrimaryKeyLabelQuantizerSetupPanel;
import com.sytalin.aggregation.ui.internal.sql.BinQuantizerSetupPanel;
import com.sytalin.ui.internal.grid.MatrixGridHeaderComponent;
import com.sytalin.ui.internal.grid.SpreadsheetView;

/** The host's window: the declared actions picked from the frame's menu on a selection, under Xvfb. */
class DocumentFrameTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive for the JVM's life, so every
	 * connection to this URL, the sources' included, sees the same tables.
	 */
	private static final String URL = "jdbc:h2:mem:frame;DB_CLOSE_DELAY=-1";
	private static ModelDocumentApplication application;
	/**
	 * Held open for the whole run; sql runs setup and between-step changes through it.
	 */
	private static Connection keeper;

	@BeforeAll
	static void start() throws Exception {
		// A fresh temporary directory per run serves as the user configuration, set before the
		// application is installed and the framework started.
		System.setProperty("subx.configuration.user", Files.createTempDirectory("frame-prefs").toString());
		application = new ModelDocumentApplication().install();
		Framework.start();
		keeper = DriverManager.getConnection(URL);
		// SALE sums of QTY per product are Apple 10+20=30, Pear 5 and Plum 7, 42 in all; these
		// numbers recur in the expected cells below. WAREHOUSE has Apple 2+1=3, Plum 4 and no
		// Pear.
		sql("CREATE TABLE SALE (ID INT PRIMARY KEY, REGION VARCHAR(20), PRODUCT VARCHAR(20), QTY INT, PRICE DOUBLE, SOLD_ON DATE)",
				"INSERT INTO SALE VALUES (1, 'North', 'Apple', 10, 1.0, DATE '2024-01-15'), (2, 'North', 'Pear', 5, 2.0, DATE '2024-02-10'),"
						+ " (3, 'South', 'Apple', 20, 4.0, DATE '2024-01-20'), (4, 'South', 'Plum', 7, 3.0, DATE '2024-03-01')",
				"CREATE TABLE WAREHOUSE (ID INT PRIMARY KEY, PRODUCT VARCHAR(20), QTY INT)",
				"INSERT INTO WAREHOUSE VALUES (1, 'Apple', 2), (2, 'Plum', 4), (3, 'Apple', 1)");
	}

	@AfterAll
	static void stop() throws Exception {
		keeper.close();
		// The windows are disposed on the event thread before the framework stops.
		onEdt(() -> {
			application.getOpenDocuments().forEach(d -> d.getFrame().getFrame().dispose());
			return null;
		});
		Framework.stop();
	}

	/** A dialog that a failed test left open is closed, so that the next test finds its own. */
	@AfterEach
	void closeDialogs() throws Exception {
		onEdt(() -> {
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing())
					window.dispose();
			return null;
		});
	}

	static void sql(String... statements) throws Exception {
		try (Statement s = keeper.createStatement()) {
			for (String statement : statements)
				s.execute(statement);
		}
	}

	/**
	 * Runs the callable through invokeAndWait and hands back its result. Any Exception it throws
	 * is caught inside and rethrown here unchanged, while an Error such as a failed assertion
	 * escapes invokeAndWait wrapped instead. It must not be called from the event thread, where
	 * invokeAndWait refuses to run.
	 */
	static <T> T onEdt(Callable<T> callable) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(callable.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null)
			throw failure.get();
		return result.get();
	}

	/** Waits, turn by turn with the event thread, until the probe finds something. */
	static <T> T await(Callable<T> probe) throws Exception {
		// Each probe is its own invokeAndWait, so events queued in between, such as a dialog being
		// shown, are processed. There is no sleep between probes, and after 30 seconds of null
		// answers the test fails.
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
		for (T found = onEdt(probe); ; found = onEdt(probe)) {
			if (found != null)
				return found;
			if (System.nanoTime() > end)
				fail("nothing came");
		}
	}

	/** A new document with a matrix linked to the table: PRODUCT on its first category, the summarizers as data items. */
	static QInternalAggregationMatrix open(String table, AggregationFunction... functions) throws Exception {
		return open(table, "PRODUCT", functions);
	}

	/** A new document with a matrix linked to the table: the field on its first category, the summarizers as data items. */
	static QInternalAggregationMatrix open(String table, String field, AggregationFunction... functions) throws Exception {
		// The document is opened on the test thread; all the linking runs on the event thread.
		ModelDocument document = application.openNewDocument();
		ModelDocumentFrame frame = document.getFrame();
		return onEdt(() -> {
			IAggregatedDataSource source = XAggregatedDataSourceManager.cFactory.getManager(document.getModel()).addDataSource(
					XSQLAggregatedDataSource.cFactory.create(table, new ConnectionInfo(URL), null, "PUBLIC", table));
			QMatrix matrix = document.getModel().createMatrix();
			QInternalAggregationMatrix aggregation = (QInternalAggregationMatrix) matrix.getInterface(QAggregationMatrix.class);
			// Linking the source and putting the quantized field on category 0 share one perform
			// step; the data items and the update get a step each.
			frame.perform("link", () -> {
				aggregation.setDataSource(source);
				aggregation.setFieldOnCategory(matrix.getCategoryAt(0), quantized(source, field));
			});
			List<SummarizedField> items = new ArrayList<>();
			// One summarized QTY item per function. With no functions the matrix gets no data item
			// category, which later tests use to get a bare matrix.
			for (AggregationFunction function : functions)
				items.add(summarized(source, "QTY", function));
			if (!items.isEmpty())
				frame.perform("data items", () -> aggregation.createDataItemCategory(items));
			frame.perform("update", aggregation::update);
			// Brings the new matrix's view to the front of the frame's tabs, where the later menu
			// and drop steps act.
			select(frame, matrix);
			return aggregation;
		});
	}

	/** Picks the tab of the matrix's view in the frame. */
	static void select(ModelDocumentFrame frame, QMatrix matrix) {
		// The first JTabbedPane found depth first in the content pane.
		find(frame.getFrame().getContentPane(), JTabbedPane.class, t -> true).setSelectedComponent(frame.getView(matrix));
	}

	static QuantizedField quantized(IAggregatedDataSource source, String name) {
		IAggregationField field = source.getTable().getField(name);
		return new QuantizedField(field, field.getDefaultQuantizer().create());
	}

	static SummarizedField summarized(IAggregatedDataSource source, String name, AggregationFunction function) {
		IAggregationField field = source.getTable().getField(name);
		// Takes the first available summarizer factory that is an SQL function of the given kind
		// and creates its summarizer; orElseThrow stops the setup if the field offers none.
		return new SummarizedField(field, field.getAvailableSummarizers().stream().filter(f -> f instanceof SQLFunctionSummarizerFactory
				&& ((SQLFunctionSummarizerFactory) f).getAggregationFunction() == function).findFirst().orElseThrow().create());
	}

	static ModelDocumentFrame frame(QAggregationMatrix aggregation) {
		return ((ModelDocument) application.getDocumentForModel(aggregation.getMatrix().getModel())).getFrame();
	}

	static SpreadsheetView view(QAggregationMatrix aggregation) {
		return frame(aggregation).getView(aggregation.getMatrix());
	}

	static List<String> names(QCategory category) {
		return category.getItems().stream().map(QItem::getName).collect(Collectors.toList());
	}

	static List<String> cells(QMatrix matrix) {
		List<String> values = new ArrayList<>();
		// Values follow the order of the matrix's full range as string representations; an empty
		// cell shows as "", as the expected lists below show.
		matrix.getFullRange().stream().forEach(c -> values.add(matrix.getCell(c).getValue().getStringRepresentation()));
		return values;
	}

	/** Opens the frame's menu and finds the item of the label as the user sees it, updated from the selection. */
	static JMenuItem item(QAggregationMatrix aggregation, String label) throws Exception {
		return onEdt(() -> {
			// Menu 1 of the bar is searched. It is opened with doClick and closed at once with
			// clearSelectedPath, so no menu stays open for later steps. Only direct children of
			// the menu are compared, so items nested in a submenu are not found.
			JMenu menu = frame(aggregation).getFrame().getJMenuBar().getMenu(1);
			menu.doClick(0);
			MenuSelectionManager.defaultManager().clearSelectedPath();
			for (Component c : menu.getMenuComponents())
				if (c instanceof JMenuItem && label.equals(((JMenuItem) c).getText()))
					return (JMenuItem) c;
			throw new AssertionError("no menu item " + label);
		});
	}

	/** Picks the menu item; the action may show a dialog, so the pick ends later, when the action has run. */
	static CompletableFuture<Void> pick(QAggregationMatrix aggregation, String label) throws Exception {
		JMenuItem item = item(aggregation, label);
		// The click is made only on an enabled item, so a disabled one fails here by name.
		assertTrue(onEdt(item::isEnabled), label + " is enabled");
		CompletableFuture<Void> done = new CompletableFuture<>();
		// invokeLater, not invokeAndWait: a modal dialog opened by the action blocks doClick until
		// it closes, and the test thread must stay free to answer it. The future completes when
		// doClick returns, or exceptionally with what it threw.
		SwingUtilities.invokeLater(() -> {
			try {
				item.doClick(0);
				done.complete(null);
			} catch (Throwable t) {
				done.completeExceptionally(t);
			}
		});
		return done;
	}

	static void pickNow(QAggregationMatrix aggregation, String label) throws Exception {
		// For actions with no dialog; waits at most 30 seconds for the click to return.
		pick(aggregation, label).get(30, TimeUnit.SECONDS);
	}

	static JDialog dialog() throws Exception {
		// Takes the first showing JDialog that Window.getWindows lists, so only one dialog should
		// be open at a time; closeDialogs after each test keeps that true.
		return await(() -> {
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing())
					return (JDialog) window;
			return null;
		});
	}

	@SuppressWarnings("unchecked")
	static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && test.test((T) c))
				return (T) c;
			if (c instanceof Container) {
				T found = find((Container) c, type, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Presses the dialog's button of the text and waits until the dialog is gone. */
	static void press(JDialog dialog, String text) throws Exception {
		AbstractButton button = onEdt(() -> find(dialog.getContentPane(), AbstractButton.class, b -> text.equals(b.getText())));
		assertNotNull(button, "button " + text);
		// The click is queued, so a button whose action waits on another modal does not block the
		// test thread; await then polls until the dialog is hidden.
		SwingUtilities.invokeLater(() -> button.doClick(0));
		await(() -> dialog.isShowing() ? null : true);
	}

	static String ok() {
		// The OK text of the current look and feel, so lookups don't depend on a fixed label.
		return UIManager.getString("OptionPane.okButtonText");
	}

	@Test
	void updateMatrixAndUpdateAllNameTheFailingSource() throws Exception {
		sql("CREATE TABLE BROKEN (ID INT PRIMARY KEY, PRODUCT VARCHAR(20), QTY INT)", "INSERT INTO BROKEN VALUES (1, 'Fig', 1)",
				"CREATE TABLE ORDERS (ID INT PRIMARY KEY, PRODUCT VARCHAR(20), QTY INT)", "INSERT INTO ORDERS VALUES (1, 'Fig', 2)");
		QInternalAggregationMatrix orders = open("ORDERS", AggregationFunction.SUM);
		onEdt(() -> {
			// With auto update off, rows inserted later reach this matrix only through the menu
			// actions.
			frame(orders).perform("no auto refresh", () -> orders.setAutoUpdate(false));
			return null;
		});
		sql("INSERT INTO ORDERS VALUES (2, 'Date', 3)");
		pickNow(orders, "Update Matrix");
		// The items sort ascending, so the new Date comes before Fig.
		assertEquals(List.of("Date", "Fig"), names(orders.getMatrix().getCategoryAt(0)));

		// a second matrix of the document whose table is gone: Update All updates the first and names the second's source
		ModelDocument document = (ModelDocument) application.getDocumentForModel(orders.getMatrix().getModel());
		onEdt(() -> {
			IAggregatedDataSource broken = XAggregatedDataSourceManager.cFactory.getManager(document.getModel()).addDataSource(
					XSQLAggregatedDataSource.cFactory.create("BROKEN", new ConnectionInfo(URL), null, "PUBLIC", "BROKEN"));
			QMatrix matrix = document.getModel().createMatrix();
			QInternalAggregationMatrix aggregation = (QInternalAggregationMatrix) matrix.getInterface(QAggregationMatrix.class);
			document.getFrame().perform("link", () -> {
				aggregation.setDataSource(broken);
				aggregation.setFieldOnCategory(matrix.getCategoryAt(0), quantized(broken, "PRODUCT"));
				// Linked but never updated, so the missing table is first met when Update All
				// runs.
				aggregation.setAutoUpdate(false);
			});
			return null;
		});
		// BROKEN is gone and ORDERS gains Kiwi: Update All must report the first and still update
		// the ORDERS matrix.
		sql("DROP TABLE BROKEN", "INSERT INTO ORDERS VALUES (3, 'Kiwi', 4)");
		pickNow(orders, "Update All");
		JDialog report = dialog();
		assertTrue(onEdt(() -> text(report)).contains("BROKEN"), "the report names the source");
		press(report, ok());
		assertEquals(List.of("Date", "Fig", "Kiwi"), names(orders.getMatrix().getCategoryAt(0)));
		// SUM of QTY per product in item order: Date 3, Fig 2, Kiwi 4.
		assertEquals(List.of("3", "2", "4"), cells(orders.getMatrix()));
	}

	/** The texts shown in the container: labels, buttons and text panes. */
	static String text(Container container) {
		// Recurses into every container, labels and text components included, so texts nested in
		// panels and scroll panes are found.
		StringBuilder text = new StringBuilder();
		for (Component c : container.getComponents()) {
			if (c instanceof javax.swing.JLabel)
				text.append(((javax.swing.JLabel) c).getText()).append('\n');
			else if (c instanceof javax.swing.text.JTextComponent)
				text.append(((javax.swing.text.JTextComponent) c).getText()).append('\n');
			if (c instanceof Container)
				text.append(text((Container) c));
		}
		return text.toString();
	}

	@Test
	void unlinkAutoRefreshAndAutoSummarize() throws Exception {
		QInternalAggregationMatrix aggregation = open("SALE", AggregationFunction.SUM);
		QMatrix matrix = aggregation.getMatrix();
		// The item is checked while the matrix auto updates; picking it turns auto update off and
		// unchecks it.
		assertTrue(item(aggregation, "Auto Refresh").isSelected());
		pickNow(aggregation, "Auto Refresh");
		assertFalse(aggregation.isAutoUpdate());
		assertFalse(item(aggregation, "Auto Refresh").isSelected());

		// auto summarize on the product tile adds the item of all rows
		onEdt(() -> {
			// Auto Summarize acts on the selected category, here the products.
			view(aggregation).selectCategory(matrix.getCategoryAt(0));
			return null;
		});
		pickNow(aggregation, "Auto Summarize");
		onEdt(() -> {
			frame(aggregation).perform("update", aggregation::update);
			return null;
		});
		assertEquals(4, matrix.getCategoryAt(0).getItemCount());
		// Apple 30, Pear 5 and Plum 7, then the added item over all rows, 30+5+7=42.
		assertEquals(List.of("30", "5", "7", "42"), cells(matrix));

		pickNow(aggregation, "Unlink Matrix");
		// Unlinking keeps the last computed cells and disables its own menu item.
		assertNull(aggregation.getDataSource());
		assertEquals(List.of("30", "5", "7", "42"), cells(matrix));
		assertFalse(item(aggregation, "Unlink Matrix").isEnabled());
	}

	@Test
	void setupAndSortOfQuantizersAndSummarizers() throws Exception {
		QInternalAggregationMatrix aggregation = open("SALE", AggregationFunction.SUM);
		QMatrix matrix = aggregation.getMatrix();
		onEdt(() -> {
			view(aggregation).selectCategory(matrix.getCategoryAt(0));
			return null;
		});
		pickNow(aggregation, "Sort Descending");
		// Descending by name: Plum, Pear, Apple.
		assertEquals(List.of("Plum", "Pear", "Apple"), names(matrix.getCategoryAt(0)));
		pickNow(aggregation, "Sort Ascending");
		assertEquals(List.of("Apple", "Pear", "Plum"), names(matrix.getCategoryAt(0)));
		// The first combo box of the quantizer dialog is set to descending, giving the same order
		// as the menu's descending sort.
		setUp(aggregation, "Quantizer Setup...", JComboBox.class, c -> c.setSelectedItem(Sort.Descending));
		assertEquals(List.of("Plum", "Pear", "Apple"), names(matrix.getCategoryAt(0)));

		// the groups of a grouping field: the group's quantizer sorts them
		QQuantizedCategory products = matrix.getCategoryAt(0).getInterface(QQuantizedCategory.class);
		onEdt(() -> {
			// REGION as a grouping field splits the products under North and South nodes.
			// Selecting the first group node is what makes the group's quantizer setup the target.
			frame(aggregation).perform("group", () -> products.addGroupingField(quantized(aggregation.getDataSource(), "REGION")));
			view(aggregation).selectNode(matrix.getCategoryAt(0).getChildAt(0));
			return null;
		});
		assertEquals(List.of("North", "South"), groups(matrix.getCategoryAt(0)));
		setUp(aggregation, "Group Quantizer Setup...", JComboBox.class, c -> c.setSelectedItem(Sort.Descending));
		assertEquals(List.of("South", "North"), groups(matrix.getCategoryAt(0)));

		// the average price weighted by quantity, then by the id that the summarizer's setup picks
		QInternalAggregationMatrix weighted = open("SALE");
		IAggregatedDataSource source = weighted.getDataSource();
		onEdt(() -> {
			frame(weighted).perform("weighted", () -> weighted.createDataItemCategory(List.of(new SummarizedField(
					source.getTable().getField("PRICE"), new SQLWeightedAverageSummarizer(source.getTable().getField("QTY"))))));
			frame(weighted).perform("update", weighted::update);
			view(weighted).selectNode(weighted.getDataItemCategory().getCategory().getItemAt(0));
			return null;
		});
		// PRICE weighted by QTY per product: Apple (1.0*10+4.0*20)/30 = 3, Pear 2, Plum 3.
		assertEquals(List.of("3", "2", "3"), cells(weighted.getMatrix()));
		setUp(weighted, "Summarizer Setup...", JComboBox.class, c -> select(c, "ID"));
		// With ID as the weight, Apple's rows 1 and 3 give (1.0*1+4.0*3)/(1+3) = 3.25; the
		// single-row products are unchanged.
		assertEquals(List.of("3.25", "2", "3"), cells(weighted.getMatrix()));
	}

	static List<String> groups(QCategory category) {
		// The category's child nodes, which after grouping are the groups rather than the items.
		return category.getChildren().stream().map(QNode::getName).collect(Collectors.toList());
	}

	/** Picks the action, changes the first widget of the type in its dialog and presses OK. */
	@SuppressWarnings("unchecked")
	static <T extends Component> void setUp(QAggregationMatrix aggregation, String label, Class<T> type, java.util.function.Consumer<T> change) throws Exception {
		// pick returns before the dialog closes; its future is awaited only after OK, once the
		// action has finished.
		CompletableFuture<Void> done = pick(aggregation, label);
		JDialog setup = dialog();
		onEdt(() -> {
			change.accept(find(setup.getContentPane(), type, c -> true));
			return null;
		});
		press(setup, ok());
		done.get(30, TimeUnit.SECONDS);
	}

	@Test
	void assignFieldsAndMakeADataItemCategory() throws Exception {
		// clear the data item's field, then assign another field through the field dialog
		QInternalAggregationMatrix aggregation = open("SALE", AggregationFunction.SUM);
		QItem quantity = aggregation.getDataItemCategory().getCategory().getItemAt(0);
		onEdt(() -> {
			view(aggregation).selectNode(quantity);
			return null;
		});
		// The label is resolved through the same message key the action uses.
		pickNow(aggregation, Messages.getString("AssignSummarizedFieldAction.ClearFieldAction"));
		assertNull(QDataItem.getDataItem(quantity, aggregation.getMatrix()));
		setUp(aggregation, Messages.getString("AssignSummarizedFieldAction.AssignFieldAction"), JComboBox.class, c -> select(c, "PRICE"));
		assertEquals("PRICE", QDataItem.getDataItem(quantity, aggregation.getMatrix()).getField().getField().getName());
		onEdt(() -> {
			frame(aggregation).perform("update", aggregation::update);
			return null;
		});
		// SUM of PRICE per product: Apple 1+4=5, Pear 2, Plum 3.
		assertEquals(List.of("5", "2", "3"), cells(aggregation.getMatrix()));

		// the products category on a matrix of another source: the secondary field that the dialog picks links it
		QModel model = aggregation.getMatrix().getModel();
		QCategory products = aggregation.getMatrix().getCategoryAt(0);
		// Set to false only while the warehouse matrix takes over the products category and back
		// to null after, so the secondary field menu item is still unchecked before the dialog.
		XDataNavPreferences.getPreferences().setAutoRendezvousOnFields(false);
		QInternalAggregationMatrix stock = onEdt(() -> {
			IAggregatedDataSource warehouse = XAggregatedDataSourceManager.cFactory.getManager(model).addDataSource(
					XSQLAggregatedDataSource.cFactory.create("WAREHOUSE", new ConnectionInfo(URL), null, "PUBLIC", "WAREHOUSE"));
			QMatrix matrix = model.createMatrix();
			QInternalAggregationMatrix linked = (QInternalAggregationMatrix) matrix.getInterface(QAggregationMatrix.class);
			frame(aggregation).perform("stock", () -> {
				linked.setDataSource(warehouse);
				linked.createDataItemCategory(List.of(summarized(warehouse, "QTY", AggregationFunction.SUM)));
				matrix.removeCategory(matrix.getCategoryAt(0));
				// The new matrix's own first category is replaced by the first matrix's products
				// category, so both matrices share it.
				matrix.addCategory(products);
			});
			select(frame(aggregation), matrix);
			view(linked).selectCategory(products);
			return linked;
		});
		XDataNavPreferences.getPreferences().setAutoRendezvousOnFields(null);
		assertFalse(item(stock, "Secondary Quantized Field...").isSelected());
		setUp(stock, "Secondary Quantized Field...", JComboBox.class, c -> select(c, "PRODUCT"));
		onEdt(() -> {
			frame(stock).perform("update", stock::update);
			return null;
		});
		assertTrue(item(stock, "Secondary Quantized Field...").isSelected());
		// WAREHOUSE QTY per shared product: Apple 2+1=3, Pear has no rows and stays empty, Plum 4.
		assertEquals(List.of("3", "", "4"), cells(stock.getMatrix()));

		// with its data item's field cleared, a linked matrix's plain category B made its data-item category in place of the one before: its item then takes a field's values
		QInternalAggregationMatrix plain = open("SALE", AggregationFunction.SUM);
		// former is the data item category that open created; measures is category 1, a different
		// one, as the asserts below show.
		QCategory former = plain.getDataItemCategory().getCategory(), measures = plain.getMatrix().getCategoryAt(1);
		onEdt(() -> {
			view(plain).selectNode(former.getItemAt(0));
			return null;
		});
		pickNow(plain, Messages.getString("AssignSummarizedFieldAction.ClearFieldAction"));
		onEdt(() -> {
			view(plain).selectCategory(measures);
			return null;
		});
		pickNow(plain, "Data Item Category");
		assertEquals(measures, plain.getDataItemCategory().getCategory());
		assertTrue(item(plain, "Data Item Category").isSelected());
		assertFalse(former.isDataItemCategory());
		onEdt(() -> {
			view(plain).selectNode(measures.getItemAt(0));
			return null;
		});
		setUp(plain, Messages.getString("AssignSummarizedFieldAction.AssignFieldAction"), JComboBox.class, c -> select(c, "QTY"));
		onEdt(() -> {
			frame(plain).perform("update", plain::update);
			return null;
		});
		// QTY sums per product through the new data item category: 30, 5, 7.
		assertEquals(List.of("30", "5", "7"), cells(plain.getMatrix()));
	}

	/** Selects the combo box's field of the name. */
	static void select(JComboBox<?> combo, String name) {
		// Items are cast to IAggregationField and compared by name. With no match the selection
		// stays as it was; with several, the last one wins.
		for (int i = 0; i < combo.getItemCount(); i++)
			if (((IAggregationField) combo.getItemAt(i)).getName().equals(name))
				combo.setSelectedIndex(i);
	}

	@Test
	void drillDownShowsTheRowsBehindACellAndMakesTheirMatrix() throws Exception {
		QInternalAggregationMatrix aggregation = open("SALE", AggregationFunction.SUM);
		QModel model = aggregation.getMatrix().getModel();
		onEdt(() -> {
			// Cell (0,0) is Apple's SUM, backed by two rows.
			view(aggregation).selectCell(0, 0);
			return null;
		});
		CompletableFuture<Void> done = pick(aggregation, "Drill Down...");
		JDialog pane = dialog();
		// Next moves the pane on; the preview table is awaited because its rows arrive only later.
		click(pane, com.sytalin.aggregation.ui.internal.Messages.getString("DrillDownPane_NextButtonLabel"));
		JTable preview = await(() -> find(pane.getContentPane(), JTable.class, t -> t.getRowCount() > 0));
		List<List<String>> rows = onEdt(() -> {
			List<List<String>> values = new ArrayList<>();
			for (int row = 0; row < preview.getRowCount(); row++) {
				List<String> value = new ArrayList<>();
				for (int column = 0; column < preview.getColumnCount(); column++)
					value.add(String.valueOf(preview.getValueAt(row, column)));
				// Each row's values are sorted so the column order doesn't matter; Apple's rows
				// give 10 and 20.
				value.sort(null);
				values.add(value);
			}
			return values;
		});
		assertEquals(List.of(List.of("10", "Apple"), List.of("20", "Apple")), rows);
		press(pane, com.sytalin.aggregation.ui.internal.Messages.getString("DrillDownPane_CreateButtonLabel"));
		done.get(30, TimeUnit.SECONDS);
		// The created matrix is taken as the last in the model's list.
		QMatrix created = model.getMatrices().get(model.getMatrices().size() - 1);
		assertEquals(List.of("10", "20", "Apple", "Apple"), cells(created).stream().sorted().collect(Collectors.toList()));
	}

	/** Clicks the dialog's button of the text. */
	static void click(JDialog dialog, String text) throws Exception {
		// Unlike press, clicks on the event thread and waits for the action, for buttons that
		// leave the dialog open.
		AbstractButton button = onEdt(() -> find(dialog.getContentPane(), AbstractButton.class, b -> text.equals(b.getText())));
		assertNotNull(button, "button " + text);
		onEdt(() -> {
			button.doClick(0);
			return null;
		});
	}

	/** The points of the header (on a grid of 5 pixels) whose node is the node, top to bottom and left to right. */
	static List<Point> points(MatrixGridHeaderComponent header, QNode node) {
		List<Point> points = new ArrayList<>();
		// Samples one point per 5-pixel cell at offsets 2, 7, 12, and so on, row by row; a
		// 20-pixel-wide header gives x of 2, 7, 12 and 17.
		for (int y = 2; y < header.getHeight(); y += 5)
			for (int x = 2; x < header.getWidth(); x += 5)
				if (header.hover(new Point(x, y)) != null && header.hover(new Point(x, y)).getNode() == node)
					points.add(new Point(x, y));
		return points;
	}

	/** The number of pixels among the points' square that are neither white nor light grey, as the component paints them. */
	static int inked(JComponent component, List<Point> points) {
		BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		component.paint(g);
		g.dispose();
		int count = 0;
		for (Point point : points)
			for (int x = point.x; x < Math.min(image.getWidth(), point.x + 5); x++)
				for (int y = point.y; y < Math.min(image.getHeight(), point.y + 5); y++)
					if ((image.getRGB(x, y) & 0xFF) < 0xB0)
						count++;
		return count;
	}

	static String tooltip(JComponent component, Point point) {
		// A synthetic MOUSE_MOVED event carries the point, which getToolTipText reads for its
		// location.
		return component.getToolTipText(new MouseEvent(component, MouseEvent.MOUSE_MOVED, 0, 0, point.x, point.y, 0, false));
	}

	@Test
	void gridPaintsHeadersAndSummarizerShowsTipsAndEditsTheSummarizer() throws Exception {
		QInternalAggregationMatrix aggregation = open("SALE", AggregationFunction.SUM);
		QMatrix matrix = aggregation.getMatrix();
		QQuantizedCategory products = matrix.getCategoryAt(0).getInterface(QQuantizedCategory.class);
		onEdt(() -> {
			frame(aggregation).perform("group", () -> products.addGroupingField(quantized(aggregation.getDataSource(), "REGION")));
			return null;
		});
		SpreadsheetView view = view(aggregation);
		MatrixGridHeaderComponent rows = view.getMatrixGrid().getRowHeader(), columns = view.getMatrixGrid().getColumnHeader();
		QNode north = matrix.getCategoryAt(0).getChildAt(0);
		QItem apple = matrix.getCategoryAt(0).getItemAt(0), quantity = aggregation.getDataItemCategory().getCategory().getItemAt(0);
		List<Point> group = onEdt(() -> points(rows, north)), item = onEdt(() -> points(rows, apple));
		List<Point> dataItem = onEdt(() -> points(columns, quantity));
		// Points run top to bottom, so the first falls on the data item's upper part and the last
		// on its lowest, where the summarizer is drawn.
		Point header = dataItem.get(0), summarizer = dataItem.get(dataItem.size() - 1);

		// the group, the item and the summarizer (through the dropdown renderer, in the look and feel's grey) are painted
		assertTrue(onEdt(() -> inked(rows, group)) > 0, "group header");
		assertTrue(onEdt(() -> inked(rows, item)) > 0, "item header");
		// Points within 20 pixels above the last one count as the summarizer descriptor's area.
		List<Point> descriptor = dataItem.stream().filter(p -> p.y > summarizer.y - 20).collect(Collectors.toList());
		assertTrue(onEdt(() -> inked(columns, descriptor)) > 0, "summarizer");
		// Grouped rows: North Apple 10, North Pear 5, South Apple 20, South Plum 7.
		assertEquals(List.of("10", "5", "20", "7"), cells(matrix));

		// the renderers' tool tips: the group's field and value, the data item's field, the summarizer, the tile's source
		String groupTip = onEdt(() -> tooltip(rows, group.get(0)));
		assertTrue(groupTip.contains("REGION") && groupTip.contains("North"), groupTip);
		assertTrue(onEdt(() -> tooltip(columns, header)).contains("QTY"));
		String summarizerTip = onEdt(() -> tooltip(columns, summarizer));
		assertTrue(summarizerTip.contains(QDataItem.getDataItem(quantity, matrix).getField().getSummarizer().getLabel(
				QDataItem.getDataItem(quantity, matrix).getField().getField())), summarizerTip);

		// the descriptor's editor: its drop-down changes the summarizer, and the cells follow
		onEdt(() -> {
			// A press on the descriptor adds an editor as the header's child component; a press at
			// (0,2) inside that editor opens its drop-down.
			columns.dispatchEvent(new MouseEvent(columns, MouseEvent.MOUSE_PRESSED, 0, 0, summarizer.x, summarizer.y, 1, false));
			Component editor = columns.getComponent(0);
			editor.dispatchEvent(new MouseEvent(editor, MouseEvent.MOUSE_PRESSED, 0, 0, 0, 2, 1, false));
			return null;
		});
		// The label of QTY's COUNT summarizer, used to find its entry in the drop-down.
		String count = aggregation.getDataSource().getTable().getField("QTY").getAvailableSummarizers().stream().filter(f -> f instanceof SQLFunctionSummarizerFactory
				&& ((SQLFunctionSummarizerFactory) f).getAggregationFunction() == AggregationFunction.COUNT).findFirst().orElseThrow().getLabel();
		JMenuItem choice = await(() -> {
			MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
			// The open popup is reached through the first element of the selected menu path, which
			// is empty until the drop-down shows.
			return path.length == 0 ? null : find((Container) path[0].getComponent(), JMenuItem.class, i -> i.getText().equals(count));
		});
		onEdt(() -> {
			choice.doClick(0);
			return null;
		});
		// Each group and product row has one sale, so COUNT gives 1 everywhere, and the editor is
		// gone once the choice is made.
		assertEquals(List.of("1", "1", "1", "1"), cells(matrix));
		assertEquals(0, onEdt(columns::getComponentCount));
	}

	/** Selects the source's field in the frame's data sources panel and drags it as the panel exports it. */
	static Transferable drag(QAggregationMatrix aggregation, IAggregatedDataSource source, String name) throws Exception {
		return onEdt(() -> {
			JTree tree = find(frame(aggregation).getFrame().getContentPane(), JTree.class, t -> true);
			TreeModel model = tree.getModel();
			Object root = model.getRoot();
			for (int s = 0; s < model.getChildCount(root); s++)
				for (int t = 0; model.getChild(root, s) == source && t < model.getChildCount(source); t++)
					for (int f = 0; f < model.getChildCount(model.getChild(source, t)); f++) {
						Object field = model.getChild(model.getChild(source, t), f);
						if (field instanceof IAggregationField && ((IAggregationField) field).getName().equals(name))
							tree.setSelectionPath(new TreePath(new Object[] { root, source, model.getChild(source, t), field }));
					}
			Clipboard drag = new Clipboard("drag");
			// exportToClipboard goes through the handler's createTransferable, as a drag would,
			// and the local clipboard hands the result back.
			tree.getTransferHandler().exportToClipboard(tree, drag, TransferHandler.COPY);
			return drag.getContents(null);
		});
	}

	/** Drops the drag at the point of the component of the view; the drop's work may go on after. */
	static CompletableFuture<Boolean> drop(QAggregationMatrix aggregation, Transferable drag, Component component, Point point) {
		CompletableFuture<Boolean> dropped = new CompletableFuture<>();
		SwingUtilities.invokeLater(() -> {
			SpreadsheetView view = view(aggregation);
			// The point is converted from the component's coordinates to the view's; the future
			// carries drop's answer.
			dropped.complete(view.drop(drag, SwingUtilities.convertPoint(component, point, view)));
		});
		return dropped;
	}

	@Test
	void fieldsDraggedOntoAnAxisATileAHeaderAndTheGrid() throws Exception {
		QInternalAggregationMatrix aggregation = open("SALE", AggregationFunction.SUM);
		QMatrix matrix = aggregation.getMatrix();
		IAggregatedDataSource source = aggregation.getDataSource();
		SpreadsheetView view = view(aggregation);

		// onto the empty end of the row axis: a new quantized category of the field
		JComponent rowAxis = onEdt(() -> view.getRowAxis().getComponent());
		// A point 3 pixels inside the axis's right end, near its top.
		assertTrue(drop(aggregation, drag(aggregation, source, "REGION"), rowAxis, onEdt(() -> new Point(rowAxis.getWidth() - 3, 3))).get(30, TimeUnit.SECONDS));
		// Found by its items, since the new category's index is not fixed.
		QCategory regions = await(() -> matrix.getCategories().stream().filter(c -> names(c).equals(List.of("North", "South"))).findFirst().orElse(null));
		assertEquals(List.of(List.of("Apple", "Pear", "Plum"), List.of("North", "South")), List.of(names(matrix.getCategoryAt(0)), names(regions)));
		onEdt(() -> {
			frame(aggregation).perform("no regions", () -> matrix.removeCategory(regions));
			return null;
		});

		// onto the plain category's tile: the quantizer setup dialog opens, and its choice of bins is applied to the category
		QCategory plain = matrix.getCategoryAt(1);
		JComponent tile = onEdt(() -> view.getColumnAxis().getTileForCategory(plain));
		drop(aggregation, drag(aggregation, source, "PRICE"), tile, new Point(5, 5));
		JDialog setup = dialog();
		onEdt(() -> {
			// The second entry of the quantizer list is picked; postActionEvent commits width 2 as
			// Enter would.
			find(setup.getContentPane(), JList.class, l -> true).setSelectedIndex(1);
			DoubleTextField width = find(setup.getContentPane(), DoubleTextField.class, f -> true);
			width.setText("2");
			width.postActionEvent();
			return null;
		});
		press(setup, ok());
		await(() -> names(plain).size() == 3 ? true : null);
		// Width 2 from 0 for prices 1 to 4: 1 goes in 0 - 1.999, 2 and 3 in 2 - 3.999, 4 in 4 -
		// 5.999.
		assertEquals(List.of("0 - 1.999", "2 - 3.999", "4 - 5.999"), names(plain));
		// Row by row over the three bins: Apple 10 at price 1 and 20 at 4, Pear 5 at price 2, Plum
		// 7 at price 3.
		assertEquals(List.of("10", "", "20", "", "5", "", "", "7", ""), cells(matrix));

		// onto a product's header: the field groups the product's category
		List<Point> apple = onEdt(() -> points(view.getMatrixGrid().getRowHeader(), matrix.getCategoryAt(0).getItemAt(0)));
		assertTrue(drop(aggregation, drag(aggregation, source, "REGION"), view.getMatrixGrid().getRowHeader(), apple.get(0)).get(30, TimeUnit.SECONDS));
		assertEquals(List.of("North", "South"), groups(matrix.getCategoryAt(0)));

		// onto the grid of a matrix without data items: the unmapped category dialog maps the field onto the chosen category's item
		QInternalAggregationMatrix bare = open("SALE");
		QCategory measures = bare.getMatrix().getCategoryAt(1);
		onEdt(() -> {
			// The item is given the field's name before the drop.
			frame(bare).perform("measure", () -> ((QInternalNode) measures.getItemAt(0)).forceName("QTY"));
			return null;
		});
		drop(bare, drag(bare, bare.getDataSource(), "QTY"), view(bare).getMatrixGrid().getBody().getComponent(), new Point(5, 5));
		JDialog unmapped = dialog();
		onEdt(() -> {
			find(unmapped.getContentPane(), JComboBox.class, c -> true).setSelectedItem(measures.getName());
			return null;
		});
		press(unmapped, ok());
		await(() -> bare.getDataItemCategory() != null ? true : null);
		assertEquals(measures, bare.getDataItemCategory().getCategory());
		// QTY sums per product through the mapped item.
		assertEquals(List.of("30", "5", "7"), cells(bare.getMatrix()));
	}

	/** Picks the action, changes its dialog's widgets and presses OK. */
	static void setUp(QAggregationMatrix aggregation, String label, java.util.function.Consumer<Container> change) throws Exception {
		CompletableFuture<Void> done = pick(aggregation, label);
		JDialog setup = dialog();
		onEdt(() -> {
			change.accept(setup.getContentPane());
			return null;
		});
		press(setup, ok());
		done.get(30, TimeUnit.SECONDS);
	}

	/** The quantizer setup of the matrix's first category, with the changes to its dialog; answers the items after. */
	static List<String> setUpFirstCategory(QAggregationMatrix aggregation, java.util.function.Consumer<Container> change) throws Exception {
		onEdt(() -> {
			view(aggregation).selectCategory(aggregation.getMatrix().getCategoryAt(0));
			return null;
		});
		setUp(aggregation, "Quantizer Setup...", change);
		// Read after setUp has waited for the action to finish.
		return names(aggregation.getMatrix().getCategoryAt(0));
	}

	/** Shows the panel of the type in the quantizer setup's list of quantizers. */
	static void show(Container dialog, Class<?> panel) {
		JList<?> list = find(dialog, JList.class, l -> true);
		// Matched by the class of the list's elements; the last match is selected.
		for (int i = 0; i < list.getModel().getSize(); i++)
			if (panel.isInstance(list.getModel().getElementAt(i)))
				list.setSelectedIndex(i);
	}

	@Test
	void setupPanelsOfQuantizersAndSummarizers() throws Exception {
		// all values in a number format, then the key labelled by a field
		QInternalAggregationMatrix ids = open("SALE", "ID", AggregationFunction.SUM);
		// The number format is switched on and its pattern field, found by its #, becomes 000, so
		// IDs 1 to 4 show as 001 to 004.
		assertEquals(List.of("001", "002", "003", "004"), setUpFirstCategory(ids, dialog -> {
			find(dialog, CheckBox.class, c -> true).doClick();
			find(dialog, JTextField.class, f -> f.getText().contains("#")).setText("000");
		}));
		// One item per ID, labelled by its row's product, so Apple appears twice.
		assertEquals(List.of("Apple", "Pear", "Apple", "Plum"), setUpFirstCategory(ids, dialog -> {
			show(dialog, PrimaryKeyLabelQuantizerSetupPanel.class);
			select(find(dialog, JComboBox.class, c -> true), "PRODUCT");
		}));

		// bins of a width from an offset
		QInternalAggregationMatrix prices = open("SALE", "PRICE", AggregationFunction.SUM);
		assertEquals(List.of("1 - 2.999", "3 - 4.999"), setUpFirstCategory(prices, dialog -> {
			show(dialog, BinQuantizerSetupPanel.class);
			List<DoubleTextField> fields = new ArrayList<>();
			find(dialog, DoubleTextField.class, f -> !fields.add(f));
			for (int i = 0; i < 2; i++) {
				// Field 0 gets the width 2 and field 1 the offset 1. Prices 1 and 2 fall in the
				// first bin with QTY 10+5=15, and prices 3 and 4 in the second with 7+20=27.
				fields.get(i).setText("2,1".split(",")[i]);
				fields.get(i).postActionEvent();
			}
		}));
		assertEquals(List.of("15", "27"), cells(prices.getMatrix()));

		// dates: a custom part (the month in two digits), then the standard parts without the month
		QInternalAggregationMatrix days = open("SALE", "SOLD_ON", AggregationFunction.SUM);
		assertEquals(List.of("2024-01", "2024-02", "2024-03"), setUpFirstCategory(days, dialog -> {
			find(dialog, JComboBox.class, c -> true).setSelectedIndex(1);
			List<DropdownLabel<?>> parts = new ArrayList<>();
			find(dialog, DropdownLabel.class, l -> !parts.add(l));
			// The last DropdownLabel part is the one switched to the two-digit month, turning the
			// January to March dates into 2024-01 to 2024-03.
			Component month = parts.get(parts.size() - 1);
			month.dispatchEvent(new MouseEvent(month, MouseEvent.MOUSE_PRESSED, 0, 0, 0, 2, 1, false));
			find((Container) MenuSelectionManager.defaultManager().getSelectedPath()[0].getComponent(), JMenuItem.class,
					i -> i.getText().equals(DateTimeField.Month2d.toString())).doClick(0);
		}));
		assertEquals(List.of("2024"), setUpFirstCategory(days, dialog -> {
			List<CheckBox> parts = new ArrayList<>();
			find(find(dialog, DateFieldStandardSetupPanel.class, p -> true), CheckBox.class, c -> !parts.add(c));
			// Unchecking the second standard part leaves only the year, so all four rows fall in
			// 2024 and sum to 42.
			parts.get(1).doClick();
		}));
		assertEquals(List.of("42"), cells(days.getMatrix()));

		// a statistical summarizer of a column-store source: the summarizer's setup changes its independent field
		File rows = Files.writeString(Files.createTempFile("sales", ".csv"),
				"id,product,qty,price\n1,Apple,10,1.0\n2,Pear,5,2.0\n3,Apple,20,4.0\n4,Plum,7,3.0\n").toFile();
		ModelDocument document = application.openNewDocument();
		QInternalAggregationMatrix store = onEdt(() -> {
			IAggregatedDataSource source = XAggregatedDataSourceManager.cFactory.getManager(document.getModel()).addDataSource(
					XTwoDimensionalDataAggregatedDataSource.cFactory.create(new DelimitedText2DDataSource(rows, ",", "id")));
			QMatrix matrix = document.getModel().createMatrix();
			QInternalAggregationMatrix aggregation = (QInternalAggregationMatrix) matrix.getInterface(QAggregationMatrix.class);
			document.getFrame().perform("link", () -> {
				aggregation.setDataSource(source);
				aggregation.setFieldOnCategory(matrix.getCategoryAt(0), quantized(source, "product"));
				aggregation.createDataItemCategory(List.of(new SummarizedField(source.getTable().getField("price"),
						new ColumnCovariance(source.getTable().getField("qty")))));
			});
			document.getFrame().perform("update", aggregation::update);
			document.getFrame().getView(matrix).selectNode(aggregation.getDataItemCategory().getCategory().getItemAt(0));
			return aggregation;
		});
		// Covariance of price with qty: only Apple has two rows, (-1.5)(-5)+(1.5)(5) over 1 gives
		// 15; the one-row products stay empty.
		assertEquals(List.of("15", "", ""), cells(store.getMatrix()));
		setUp(store, "Summarizer Setup...", dialog -> select(find(dialog, JComboBox.class, c -> true), "id"));
		// With id as the other field, Apple's ids 1 and 3 give (-1.5)(-1)+(1.5)(1) = 3.
		assertEquals(List.of("3", "", ""), cells(store.getMatrix()));
	}

	@Test
	void preferencesPaneAndIconDecorator() throws Exception {
		// File > Preferences: the pane's unique items limit, committed by OK, reaches the preferences
		QInternalAggregationMatrix aggregation = open("SALE", AggregationFunction.SUM);
		int limit = XDataNavPreferences.getPreferences().getUniqueItemsLimit();
		JMenuItem preferences = onEdt(() -> (JMenuItem) find(frame(aggregation).getFrame().getJMenuBar().getMenu(0).getPopupMenu(), JMenuItem.class,
				i -> i.getText().equals("Preferences...")));
		SwingUtilities.invokeLater(() -> preferences.doClick(0));
		JDialog dialog = dialog();
		onEdt(() -> {
			List<IntegerTextField> fields = new ArrayList<>();
			find(dialog.getContentPane(), IntegerTextField.class, f -> !fields.add(f));
			// The second IntegerTextField is taken as the unique items limit.
			fields.get(1).setText(String.valueOf(limit + 7));
			fields.get(1).postActionEvent();
			return null;
		});
		press(dialog, ok());
		try {
			assertEquals(limit + 7, XDataNavPreferences.getPreferences().getUniqueItemsLimit());
		} finally {
			// Restored and committed in finally, so later tests read the old limit.
			XDataNavPreferences.getPreferences().setUniqueItemsLimit(limit);
			XDataNavPreferences.getPreferences().commit();
		}

		// the decorator marks the tab of the linked matrix, not the tab of a plain one
		QMatrix plain = onEdt(() -> {
			QMatrix matrix = aggregation.getMatrix().getModel().createMatrix();
			// refresh adds the new matrix's tab to the frame.
			frame(aggregation).refresh();
			return matrix;
		});
		JTabbedPane tabs = onEdt(() -> find(frame(aggregation).getFrame().getContentPane(), JTabbedPane.class, t -> true));
		assertEquals(List.of(true, false), onEdt(() -> List.of(decorated(tabs, aggregation.getMatrix()), decorated(tabs, plain))));
	}

	/** Whether the icon of the matrix's tab draws an image over its grid: the decoration. */
	static boolean decorated(JTabbedPane tabs, QMatrix matrix) {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// With LOG_OPTION, DebugGraphics writes each drawing call to the log stream, set globally
		// here, so an image call in the log marks the decoration.
		DebugGraphics.setLogStream(new PrintStream(log, true));
		DebugGraphics graphics = new DebugGraphics(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB).createGraphics());
		graphics.setDebugOptions(DebugGraphics.LOG_OPTION);
		tabs.getIconAt(tabs.indexOfTab(matrix.getName())).paintIcon(tabs, graphics, 0, 0);
		return log.toString().contains("image");
	}

	@Test
	void removingASourceFromThePanelUnlinksItsMatrix() throws Exception {
		QInternalAggregationMatrix aggregation = open("SALE", AggregationFunction.SUM);
		IAggregatedDataSource source = aggregation.getDataSource();
		JTree tree = onEdt(() -> find(frame(aggregation).getFrame().getContentPane(), JTree.class, t -> true));
		// the source opened down to its fields stays open, and selected, after an update
		TreePath table = onEdt(() -> {
			// The table level under the source is expanded and the source selected; the update
			// that follows rebuilds the tree model, and both states must survive it.
			TreePath path = new TreePath(new Object[] { tree.getModel().getRoot(), source, tree.getModel().getChild(source, 0) });
			tree.expandPath(path);
			tree.setSelectionPath(path.getParentPath());
			return path;
		});
		pickNow(aggregation, "Update Matrix");
		assertTrue(onEdt(() -> tree.isExpanded(table) && tree.isPathSelected(table.getParentPath())));
		AbstractButton remove = onEdt(() -> find(frame(aggregation).getFrame().getContentPane(), AbstractButton.class,
				b -> b.getText().equals(com.sytalin.aggregation.ui.internal.Messages.getString("DataSourceRemover_RemoveLabel"))));
		SwingUtilities.invokeLater(() -> remove.doClick(0));
		// The removal asks for confirmation first.
		press(dialog(), ok());
		assertEquals(List.of(), XAggregatedDataSourceManager.cFactory.getManager(aggregation.getMatrix().getModel()).getDataSources());
		assertNull(aggregation.getDataSource());
		// The unlinked matrix keeps its cells: 30, 5, 7.
		assertEquals(List.of("30", "5", "7"), cells(aggregation.getMatrix()));
		assertEquals(0, onEdt(() -> tree.getModel().getChildCount(tree.getModel().getRoot())));
	}

	/** Picks File's item of the text and answers the file chooser with the file. */
	static void chooseFile(QAggregationMatrix aggregation, String item, File file) throws Exception {
		JMenuItem pick = onEdt(() -> find(frame(aggregation).getFrame().getJMenuBar().getMenu(0).getPopupMenu(), JMenuItem.class,
				i -> i.getText().equals(item)));
		SwingUtilities.invokeLater(() -> pick.doClick(0));
		JDialog chooser = dialog();
		onEdt(() -> {
			JFileChooser files = find(chooser.getContentPane(), JFileChooser.class, c -> true);
			files.setSelectedFile(file);
			// approveSelection accepts the file and closes the chooser.
			files.approveSelection();
			return null;
		});
		await(() -> chooser.isShowing() ? null : true);
	}

	@Test
	void aDocumentSavedFromTheWindowOpensLinked() throws Exception {
		QInternalAggregationMatrix aggregation = open("SALE", AggregationFunction.SUM);
		File file = Files.createTempFile("model", ".xml").toFile();
		chooseFile(aggregation, "Save...", file);
		int open = application.getOpenDocuments().size();
		chooseFile(aggregation, "Open...", file);
		// The reopened document is the one appended after the count taken before opening.
		ModelDocument opened = await(() -> application.getOpenDocuments().size() > open ? application.getOpenDocuments().get(open) : null);
		QInternalAggregationMatrix reopened = (QInternalAggregationMatrix) opened.getModel().getMatrices().get(0).getInterface(QAggregationMatrix.class);
		assertEquals(aggregation.getDataSource().getLabel(), reopened.getDataSource().getLabel());
		sql("INSERT INTO SALE VALUES (5, 'North', 'Fig', 1, 1.0, DATE '2024-04-01')");
		try {
			pickNow(reopened, "Update Matrix");
			// Fig sorts between Apple and Pear: 30, 1, 5, 7.
			assertEquals(List.of("30", "1", "5", "7"), cells(reopened.getMatrix()));
		} finally {
			// Deleted in finally so later tests see the four shared rows.
			sql("DELETE FROM SALE WHERE ID = 5");
		}
	}
}
