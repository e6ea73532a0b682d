/*
 * Tests that an import query, realized into a matrix of a fresh model, follows its H2 table as
 * rows change. Each test makes its own table through table, builds the query with configuration
 * (PRODUCT quantized, the sum of QTY as data item), realizes it in a transaction, then changes
 * rows with sql and calls update in a transaction before checking item names and cells. All tables
 * live in one in-memory database that keeper holds open from start to stop, so a table name can be
 * created only once across the class. The last test saves an ImportLibrary to a file and reads it
 * back.
 */
package com.sytalin.aggregation.core.internal.matrix;

import static com.sytalin.aggregation.core.internal.matrix.AggregationMatrixTest.cells;
import static com.sytalin.aggregation.core.internal.matrix.AggregationMatrixTest.inTransaction;
import static com.sytalin.aggregation.core.internal.matrix.AggregationMatrixTest.names;
import static com.sytalin.aggregation.core.internal.matrix.AggregationMatrixTest.quantized;
import static com.sytalin.aggregation.core.internal.matrix.AggregationMatrixTest.sales;
import static com.sytalin.aggregation.core.internal.matrix.AggregationMatrixTest.summarized;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.subx.framework.Framework;
import com.subx.general.core.api.region.XCoordinate;
import com.subx.general.core.iapi.xml.XMLWriter;
import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.matrix.ImportOptions;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataItemCategoryConfiguration;
import com.sytalin.aggregation.core.api.matrix.QHistoryCategoryConfiguration;
import com.sytalin.aggregation.core.api.matrix.QImportQueryConfiguration;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategoryConfiguration;
import com.sytalin.aggregation.core.api.matrix.UpdateBehavior;
import com.sytalin.aggregation.core.iapi.CategoriesMappingConfig;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAggregationMatrix;
import com.sytalin.core.iapi.QInternalModelDocumentApplication;
import com.sytalin.core.internal.ModelDocumentApplication;
import com.sytalin.dirtycells.core.api.IHasTrackedCells;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;
import com.sytalin.engine.iapi.QInternalNode;

/** Data import: import query configurations realized in a model, their update behaviours, history, data location and library. */
class DataImportTest {
	/**
	 * The connection sql runs its statements on; it is opened in start and closed in stop.
	 */
	private static Connection keeper;

	@BeforeAll
	static void start() throws Exception {
		// Points the user configuration at a new temporary folder before the framework starts, so
		// a run does not share preferences with an earlier one.
		System.setProperty("subx.configuration.user", Files.createTempDirectory("import-prefs").toString());
		// Installs the application only when no instance is registered yet, so a run in which one
		// is already installed does not install a second.
		if (QInternalModelDocumentApplication.cFactory.getInstance() == null) {
			new ModelDocumentApplication().install();
		}
		Framework.start();
		// With DB_CLOSE_DELAY=-1, H2 keeps the named in-memory database until the JVM ends instead
		// of dropping it when its last connection closes.
		keeper = DriverManager.getConnection("jdbc:h2:mem:matrix;DB_CLOSE_DELAY=-1");
	}

	@AfterAll
	static void stop() throws Exception {
		// Closes in the reverse order of start: the connection first, then the framework.
		keeper.close();
		Framework.stop();
	}

	/** A new table of the name with the rows Apple 4 and Pear 6, and a new model with a data source of it. */
	static IAggregatedDataSource table(String name) throws Exception {
		// ID is the primary key, so a later INSERT must use a new ID, as the Fig row does with 3.
		sql("CREATE TABLE " + name + " (ID INT PRIMARY KEY, PRODUCT VARCHAR(20), QTY INT)",
				"INSERT INTO " + name + " VALUES (1, 'Apple', 4), (2, 'Pear', 6)");
		// Each call creates a new model, so the data sources of different tests sit in different
		// managers.
		return XAggregatedDataSourceManager.cFactory.getManager(QModel.cFactory.create()).addDataSource(sales(name));
	}

	/**
	 * Runs the statements in order on one Statement; the first that fails throws and the rest are
	 * not run.
	 */
	static void sql(String... statements) throws Exception {
		try (Statement s = keeper.createStatement()) {
			for (String statement : statements)
				s.execute(statement);
		}
	}

	/** PRODUCT quantized, the sum of QTY as data item. */
	static QImportQueryConfiguration configuration(IAggregatedDataSource source, UpdateBehavior behavior, boolean hideItems) {
		// The options carry only the update behaviour and whether the data item category is
		// hidden; the rest keep their defaults.
		ImportOptions options = new ImportOptions();
		options.setUpdateBehavior(behavior);
		options.setHideItemCategory(hideItems);
		// The query is always named Stock, and the quantized category is added before the data
		// items, which is why a realized matrix lists the products first and QTY second.
		return QImportQueryConfiguration.create("Stock").source(source)
				.addImportCategory(QQuantizedCategoryConfiguration.create().quantizedField(quantized(source, "PRODUCT")))
				.addImportCategory(QDataItemCategoryConfiguration.create().addDataItem(summarized(source, "QTY", AggregationFunction.SUM)))
				.importOptions(options);
	}

	/** The configuration realized in the model of its source. */
	static QAggregationMatrix realize(QImportQueryConfiguration configuration) {
		// A lambda cannot assign a local variable, so the realized matrix is passed out of the
		// transaction through this holder.
		AtomicReference<QAggregationMatrix> matrix = new AtomicReference<>();
		inTransaction(() -> matrix.set(configuration.realize(configuration.getSource().getModel())));
		return matrix.get();
	}

	/** The item names of each category of the matrix. */
	static List<List<String>> items(QMatrix matrix) {
		// One list per category in the matrix's order; right after realizing, this is [[Apple,
		// Pear], [QTY]].
		return matrix.getCategories().stream().map(AggregationMatrixTest::names).collect(Collectors.toList());
	}

	@Test
	void realizedQueryUpdatesUnderEachBehaviour() throws Exception {
		// Product names and cells after Pear (ID 2) is deleted and Fig 2 inserted: KEEP_ALL keeps
		// Pear with its old 6, REMOVE_DATA keeps the Pear item with an empty cell, REMOVE_ITEMS
		// drops Pear. Each constant of UpdateBehavior needs an entry here, since get on a missing
		// one returns null and the comparison fails.
		Map<UpdateBehavior, List<List<String>>> expected = Map.of(
				UpdateBehavior.KEEP_ALL, List.of(List.of("Apple", "Fig", "Pear"), List.of("4", "2", "6")),
				UpdateBehavior.REMOVE_DATA, List.of(List.of("Apple", "Fig", "Pear"), List.of("4", "2", "")),
				UpdateBehavior.REMOVE_ITEMS, List.of(List.of("Apple", "Fig"), List.of("4", "2")));
		for (UpdateBehavior behavior : UpdateBehavior.values()) {
			// A name per behaviour, because tables stay in the shared database and CREATE TABLE of
			// an existing name fails.
			String name = "IMPORT_" + behavior.name();
			QAggregationMatrix aggregation = realize(configuration(table(name), behavior, false));
			QMatrix matrix = aggregation.getMatrix();
			assertEquals(List.of(List.of("Apple", "Pear"), List.of("QTY")), items(matrix));
			assertEquals(List.of("4", "6"), cells(matrix));
			// Pear leaves the table and Fig arrives, so each behaviour has one item to drop or
			// keep and one to add.
			sql("DELETE FROM " + name + " WHERE ID = 2", "INSERT INTO " + name + " VALUES (3, 'Fig', 2)");
			inTransaction(aggregation::update);
			// The behaviour's name is the failure message, telling which pass of the loop broke.
			assertEquals(expected.get(behavior), List.of(names(matrix.getCategoryAt(0)), cells(matrix)), behavior.name());
		}

		// options that hide the data items: the matrix has the quantized category only
		QMatrix hidden = realize(configuration(table("IMPORT_HIDDEN"), UpdateBehavior.REMOVE_ITEMS, true)).getMatrix();
		// Hiding the data items leaves one category, yet each product still has its one cell of 4
		// or 6.
		assertEquals(List.of(List.of("Apple", "Pear")), items(hidden));
		assertEquals(List.of("4", "6"), cells(hidden));
	}

	@Test
	void historyCategoryKeepsTheValuesOfEachUpdate() throws Exception {
		// The history category is added after the others, so it becomes the third category.
		QAggregationMatrix aggregation = realize(configuration(table("IMPORT_HISTORY"), UpdateBehavior.REMOVE_ITEMS, false)
				.addImportCategory(QHistoryCategoryConfiguration.create()));
		// Apple's QTY goes to 5 and then 7 with an update after each; Pear stays at 6.
		for (int qty : new int[] { 5, 7 }) {
			sql("UPDATE IMPORT_HISTORY SET QTY = " + qty + " WHERE ID = 1");
			inTransaction(aggregation::update);
		}
		// the stand-in engine names a new item by the first letter of its category's name and a count
		String history = Messages.getString("HistoryCategoryConfiguration_DefaultHistoryCategoryName").substring(0, 1);
		assertEquals(List.of(List.of("Apple", "Pear"), List.of("QTY"), List.of(history + "1", history + "2", history + "3")),
				items(aggregation.getMatrix()));
		// Cells run with the last category fastest: Apple across the three history items is 4 from
		// realizing, then 5 and 7 from the two updates, and Pear is 6 in each. Three history items
		// means one from realizing plus one per update.
		assertEquals(List.of("4", "5", "7", "6", "6", "6"), cells(aggregation.getMatrix()));
	}

	@Test
	void dataLocationOnAPlainCategoryAndDirtyImportCells() throws Exception {
		QAggregationMatrix aggregation = realize(configuration(table("IMPORT_LOCATION"), UpdateBehavior.REMOVE_ITEMS, false));
		QMatrix matrix = aggregation.getMatrix();
		// A category linked to no field; its two items are created before it joins the matrix.
		QCategory scenario = QCategory.cFactory.create("Scenario");
		inTransaction(() -> {
			scenario.createChildItem();
			scenario.createChildItem();
			matrix.addCategory(scenario);
		});
		// the import goes to the second item of the plain category; the first keeps the values it had
		inTransaction(() -> aggregation.getImportOptions().setDataLocationForCategory(scenario.getItemAt(1)));
		// Only Apple changes, so the check shows which scenario item the update wrote to.
		sql("UPDATE IMPORT_LOCATION SET QTY = 8 WHERE ID = 1");
		inTransaction(aggregation::update);
		// Cells run Apple under the first scenario item, Apple under the second, then Pear
		// likewise: only Apple under the second item moves from 4 to 8.
		assertEquals(List.of("4", "8", "6", "6"), cells(matrix));

		// a user's edit of a cell outside the import leaves the matrix clean; an edit of an import cell makes it dirty
		IHasTrackedCells tracked = matrix.getInterface(IHasTrackedCells.class);
		// The full range lists the coordinates in the order cells reports them, so index 0 is
		// Apple under the first scenario item and index 1 is Apple under the second, the import
		// cell.
		List<XCoordinate> coordinates = matrix.getFullRange().stream().collect(Collectors.toList());
		assertFalse(aggregation.isImportCell(coordinates.get(0)));
		assertTrue(aggregation.isImportCell(coordinates.get(1)));
		// Import cells may be edited from here on, so the edit at index 1 is accepted.
		inTransaction(() -> aggregation.getImportOptions().setAllowImportCellEdit(true));
		matrix.setValues(List.of(matrix.getFullRange()), context -> context.setValue(coordinates.get(0), 40.0));
		assertFalse(tracked.hasDirtyCells());
		matrix.setValues(List.of(matrix.getFullRange()), context -> context.setValue(coordinates.get(1), 80.0));
		assertTrue(tracked.hasDirtyCells());
		// The update writes the import cell back to 8 and clears the dirty state, while the 40
		// outside the import stays.
		inTransaction(aggregation::update);
		assertFalse(tracked.hasDirtyCells());
		assertEquals(List.of("40", "8", "6", "6"), cells(matrix));
	}

	@Test
	void existingCategoriesAreMappedOntoASource() throws Exception {
		IAggregatedDataSource source = table("IMPORT_MAPPED");
		// The new matrix comes with two categories: the first is mapped to PRODUCT below and the
		// second keeps its single item, B1.
		QMatrix matrix = source.getModel().createMatrix();
		QCategory measures = QCategory.cFactory.create("Measures");
		inTransaction(() -> {
			((QInternalNode) measures.createChildItem()).forceName("QTY");
			((QInternalNode) measures.createChildItem()).forceName("Note");
			matrix.addCategory(measures);
		});
		// Cast to the internal interface, which offers setDataSource.
		QInternalAggregationMatrix aggregation = (QInternalAggregationMatrix) matrix.getInterface(QAggregationMatrix.class);
		CategoriesMappingConfig mapping = new CategoriesMappingConfig();
		mapping.setMappedField(matrix.getCategoryAt(0), quantized(source, "PRODUCT"));
		mapping.setDataItemCategory(measures);
		// The source is set before the mapping is applied, both in one transaction.
		inTransaction(() -> {
			aggregation.setDataSource(source);
			mapping.apply(aggregation, source, matrix.getCategories(), false);
		});
		inTransaction(aggregation::update);
		// the measures become the data items: the item of a field's name is kept, the other removed
		assertSame(measures, aggregation.getDataItemCategory().getCategory());
		assertEquals(List.of(List.of("Apple", "Pear"), List.of("B1"), List.of("QTY")), items(matrix));
		// One cell per product under B1 and QTY: Apple 4, Pear 6.
		assertEquals(List.of("4", "6"), cells(matrix));
	}

	@Test
	void libraryIsSavedToAFileAndReadBack() throws Exception {
		IAggregatedDataSource source = table("IMPORT_LIBRARY");
		// Two queries on one source with the same name Stock and different update behaviours.
		ImportLibrary library = new ImportLibrary().addQuery(configuration(source, UpdateBehavior.KEEP_ALL, false), false)
				.addQuery(configuration(source, UpdateBehavior.REMOVE_DATA, false), false);
		File file = Files.createTempFile("library", ".lib").toFile();
		library.saveToFile(file);
		ImportLibrary read = ImportLibrary.readFromFile(file);

		// Two queries share the source, and the file read back holds it only once.
		assertEquals(List.of("IMPORT_LIBRARY"), read.getSources().stream().map(IAggregatedDataSource::getLabel).collect(Collectors.toList()));
		// The second Stock comes back as Stock 2, so the library does not keep two queries of one
		// name.
		assertEquals(List.of("Stock", "Stock 2"), read.getQueries().stream().map(QImportQueryConfiguration::getName).collect(Collectors.toList()));
		// The query read back points at the very source the library read, not at a copy.
		assertSame(read.getSources().get(0), read.getQuery("Stock 2").orElseThrow().getSource());
		assertEquals(UpdateBehavior.REMOVE_DATA, read.getQuery("Stock 2").orElseThrow().getImportOptions().getUpdateBehavior());

		// a library file is not plain XML: a plain file is refused
		try (Writer writer = new FileWriter(file)) {
			XMLWriter.writeOutput(library, writer, "library");
		}
		// readFromFile refuses that content with an IOException.
		assertThrows(IOException.class, () -> ImportLibrary.readFromFile(file));
	}
}
