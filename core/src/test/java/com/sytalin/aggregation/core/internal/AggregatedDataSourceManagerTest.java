/*
 * Checks the per-model data source manager and the user-scope source library against a named
 * in-memory H2 database that start seeds once for the class. start points the user configuration
 * at a fresh temporary folder, installs the model document application only if no instance exists,
 * starts the framework and creates the SALE and STOCK tables; stop closes the seeding connection
 * and stops the framework. The matrix helpers inTransaction, link, names and cells come from
 * AggregationMatrixTest, so their behaviour there shapes these assertions.
 */
package com.sytalin.aggregation.core.internal;

import static com.sytalin.aggregation.core.internal.matrix.AggregationMatrixTest.cells;
import static com.sytalin.aggregation.core.internal.matrix.AggregationMatrixTest.inTransaction;
import static com.sytalin.aggregation.core.internal.matrix.AggregationMatrixTest.link;
import static com.sytalin.aggregation.core.internal.matrix.AggregationMatrixTest.names;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.subx.framework.Framework;
import com.subx.general.core.api.plugin.ConfigurationScope;
import com.subx.jdbc.core.api.ConnectionInfo;
import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.AggregatorRuntimeException;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceLibrary;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.core.api.sql.XSQLAggregatedDataSource;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAggregationMatrix;
import com.sytalin.core.iapi.QInternalModelDocumentApplication;
import com.sytalin.core.internal.ModelDocumentApplication;
import com.sytalin.engine.api.QModel;

/** The data source manager and library: labels, query names, references and removal of a model's data sources. */
class AggregatedDataSourceManagerTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its connections close, so sources
	 * that open their own connections on this URL find the tables created in start.
	 */
	private static final String URL = "jdbc:h2:mem:manager;DB_CLOSE_DELAY=-1";
	private static Connection keeper;

	@BeforeAll
	static void start() throws Exception {
		// A fresh temporary folder as the user configuration means the library test starts with no
		// stored sources and writes into no existing configuration.
		System.setProperty("subx.configuration.user", Files.createTempDirectory("manager-prefs").toString());
		// Other test classes in the same run may already have installed the application; this one
		// installs it only if no instance exists yet.
		if (QInternalModelDocumentApplication.cFactory.getInstance() == null) {
			new ModelDocumentApplication().install();
		}
		Framework.start();
		keeper = DriverManager.getConnection(URL);
		try (Statement s = keeper.createStatement()) {
			s.execute("CREATE TABLE SALE (ID INT PRIMARY KEY, PRODUCT VARCHAR(20), QTY INT)");
			// Apple appears twice, so a SUM of QTY by product gives Apple 10 + 20 = 30, Pear 5 and
			// Plum 7, the values asserted after removal.
			s.execute("INSERT INTO SALE VALUES (1, 'Apple', 10), (2, 'Pear', 5), (3, 'Apple', 20), (4, 'Plum', 7)");
			s.execute("CREATE TABLE STOCK (ID INT PRIMARY KEY, PRODUCT VARCHAR(20), QTY INT)");
			s.execute("INSERT INTO STOCK VALUES (1, 'Apple', 4)");
		}
	}

	@AfterAll
	static void stop() throws Exception {
		keeper.close();
		Framework.stop();
	}

	/**
	 * Each call makes a new source object, so the tests match it against the manager's sources by
	 * equivalence, which also depends on the label, as the separately added Copy source on SALE
	 * shows.
	 */
	private static XSQLAggregatedDataSource source(String label, String table) {
		return XSQLAggregatedDataSource.cFactory.create(label, new ConnectionInfo(URL), null, "PUBLIC", table);
	}

	@Test
	void labelsQueryNamesReferencesAndRemoval() {
		QModel model = QModel.cFactory.create();
		XAggregatedDataSourceManager manager = XAggregatedDataSourceManager.cFactory.getManager(model);

		// a second source of a taken label gets a new one; an equivalent source of the same label is the existing one
		IAggregatedDataSource sales = manager.addDataSource(source("Shop", "SALE"));
		// The label Shop is taken by sales, so this source on another table is added under Shop 2.
		IAggregatedDataSource stock = manager.addDataSource(source("Shop", "STOCK"));
		assertEquals("Shop 2", stock.getLabel());
		// An equivalent source is not added again: the manager hands back the instance it already
		// holds and the list stays at two.
		assertSame(sales, manager.addDataSource(source("Shop", "SALE")));
		assertTrue(manager.hasEquivalentDataSource(source("Shop", "SALE")));
		assertFalse(manager.hasEquivalentDataSource(source("Shop", "STOCK")));
		assertEquals(List.of(sales, stock), manager.getDataSources());

		// rename: the new label is taken, the old one free; a rename onto another's label is refused unless equivalent, then merged
		inTransaction(() -> stock.setLabel("Stock"));
		// After the rename, Stock is taken and Shop 2 is free again.
		assertFalse(manager.isLegalNameForSource("Stock"));
		assertTrue(manager.isLegalNameForSource("Shop 2"));
		IAggregatedDataSource copy = manager.addDataSource(source("Copy", "SALE"));
		inTransaction(() -> copy.setLabel("Stock"));
		// copy now carries the label of stock without being equivalent to it, so the update is
		// refused with an exception.
		assertThrows(AggregatorRuntimeException.class, () -> manager.updateDataSource(copy));
		inTransaction(() -> copy.setLabel("Shop"));
		// Renamed to Shop, copy is equivalent to sales, so the update returns sales and copy does
		// not remain in the list.
		assertSame(sales, manager.updateDataSource(copy));
		assertEquals(List.of(sales, stock), manager.getDataSources());

		// references: the matrices linked to a source; a matrix linked to an equivalent source gets the manager's
		QInternalAggregationMatrix onSales = link(model, sales, AggregationFunction.SUM);
		QInternalAggregationMatrix onStock = link(model, stock, AggregationFunction.SUM);
		QAggregationMatrix bare = model.createMatrix().getInterface(QAggregationMatrix.class);
		// The fresh source is equivalent to sales, so the matrix ends up with the manager's
		// instance; getReferences lists the matrices in the order they were linked.
		inTransaction(() -> bare.setDataSource(source("Shop", "SALE")));
		assertSame(sales, bare.getDataSource());
		assertEquals(List.of(onSales, bare), manager.getReferences(sales));
		assertEquals(List.of(onStock), manager.getReferences(stock));

		// query names: Query1, Query2, ... in the order asked, kept per matrix, renamed only to a free name
		assertEquals("Query1", manager.getNameForQuery(onSales.getMatrix()));
		assertEquals("Query2", manager.getNameForQuery(onStock.getMatrix()));
		assertEquals("Query1", manager.getNameForQuery(onSales.getMatrix()));
		assertFalse(manager.setNameForQuery(onStock.getMatrix(), "Query1"));
		assertTrue(manager.setNameForQuery(onStock.getMatrix(), "Stock query"));
		assertEquals("Stock query", manager.getNameForQuery(onStock.getMatrix()));
		assertFalse(manager.isLegalNameForQuery("Stock query"));
		// Query names take the lowest free number: the rename of onStock frees Query2, so bare
		// gets Query2 rather than Query3.
		assertEquals("Query2", manager.getNameForQuery(bare.getMatrix()));

		// removing a source unlinks its matrices, which keep their items and values
		inTransaction(onSales::update);
		// The update before the removal gives onSales items and cells, which the removal must
		// keep.
		inTransaction(() -> manager.removeDataSource(sales));
		assertEquals(List.of(stock), manager.getDataSources());
		// bare referenced sales as well, so it is unlinked too.
		assertNull(onSales.getDataSource());
		assertNull(bare.getDataSource());
		assertNull(onSales.getMatrix().getCategoryAt(0).getInterface(QQuantizedCategory.class));
		assertEquals(List.of("Apple", "Pear", "Plum"), names(onSales.getMatrix().getCategoryAt(0)));
		assertEquals(List.of("30", "5", "7"), cells(onSales.getMatrix()));
		assertSame(stock, onStock.getDataSource());
	}

	@Test
	void libraryKeepsOneSourceALabelInTheUserConfiguration() {
		XAggregatedDataSourceLibrary library = XAggregatedDataSourceLibrary.cInstance;
		ConfigurationScope user = ConfigurationScope.UserScope;
		// The second source has the same label and replaces the first rather than joining it, so
		// one source remains and it is equivalent to the STOCK one.
		library.addSource(user, source("Shop", "SALE"));
		library.addSource(user, source("Shop", "STOCK"));
		assertEquals(1, library.getSources(user).size());
		assertTrue(library.getDataSource(user, "Shop").isEquivalentTo(source("Shop", "STOCK")));
		// Removal matches by equivalence, so a new object equal to the stored one removes it and
		// getAllSources ends empty.
		library.removeSource(user, source("Shop", "STOCK"));
		assertEquals(List.of(), library.getAllSources());
	}
}
