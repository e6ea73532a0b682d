/*
 * Checks that aggregation settings survive a write to XML and a read back: a whole model document
 * with an SQL-linked matrix and a column-store matrix, a drill-down configuration, and import
 * options, including an old file without the cell-edit flag. All tables live in one named H2
 * in-memory database, opened in start, which also creates SALE with six rows; keeper holds it open
 * until stop. Comparisons go through settings, which turns how a matrix is linked into a list of
 * plain values that equals can compare across models, and through rows, which reads a drill-down
 * query into a map keyed by its two quantized values.
 */
package com.sytalin.aggregation.core.internal.persistence;

import static com.sytalin.aggregation.core.internal.matrix.AggregationMatrixTest.cells;
import static com.sytalin.aggregation.core.internal.matrix.AggregationMatrixTest.inTransaction;
import static com.sytalin.aggregation.core.internal.matrix.AggregationMatrixTest.link;
import static com.sytalin.aggregation.core.internal.matrix.AggregationMatrixTest.names;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.subx.framework.Framework;
import com.subx.general.core.api.numberformat.XStandardNumberFormat;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.xml.XMLAnyTag;
import com.subx.general.core.iapi.xml.XMLReader;
import com.subx.general.core.iapi.xml.XMLWriter;
import com.subx.general.data.core.iapi.text.DelimitedText2DDataSource;
import com.subx.general.data.core.api.Sort;
import com.subx.general.data.core.api.qualifier.LogicalOperator;
import com.subx.jdbc.core.api.ConnectionInfo;
import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQueryResults;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.ResultField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.XTwoDimensionalDataAggregatedDataSource;
import com.sytalin.aggregation.core.api.matrix.ImportOptions;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.core.api.matrix.UpdateBehavior;
import com.sytalin.aggregation.core.api.qualifier.AggregationQualifierComparators;
import com.sytalin.aggregation.core.api.qualifier.Comparator;
import com.sytalin.aggregation.core.api.qualifier.QualifierTermFactory;
import com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XQualifierExpression;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.api.sql.XSQLAggregatedDataSource;
import com.sytalin.aggregation.core.iapi.drilldown.DrillDownSourceConfiguration;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAggregationMatrix;
import com.sytalin.aggregation.core.internal.AggregatedDataSourceFactoryRegistry;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnSum;
import com.sytalin.aggregation.core.internal.sql.SQLBinQuantizer;
import com.sytalin.aggregation.core.internal.sql.SQLFunctionSummarizerFactory;
import com.sytalin.core.internal.ModelDocument;
import com.sytalin.core.internal.ModelDocumentApplication;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Persistence: the core's settings written to XML and read back through its XMLable registrations. */
class PersistenceTest {
	/**
	 * Shared by keeper and the SQL sources through ConnectionInfo, so they all see the same
	 * tables.
	 */
	private static final String URL = "jdbc:h2:mem:persistence;DB_CLOSE_DELAY=-1";
	private static Connection keeper;
	private static ModelDocumentApplication application;

	@BeforeAll
	static void start() throws Exception {
		// Kept so each test can open, save and reopen documents with the same application.
		application = new ModelDocumentApplication().install();
		Framework.start();
		keeper = DriverManager.getConnection(URL);
		try (Statement s = keeper.createStatement()) {
			s.execute("CREATE TABLE SALE (ID INT PRIMARY KEY, PRODUCT VARCHAR(20), QTY INT)");
			// Apple 10, 20, 4; Pear 5, 3; Plum 7. The drill-down test reads SALE itself, and the
			// document test copies it into SHOP.
			s.execute("INSERT INTO SALE VALUES (1, 'Apple', 10), (2, 'Pear', 5), (3, 'Apple', 20), (4, 'Plum', 7), (5, 'Pear', 3), (6, 'Apple', 4)");
		}
	}

	@AfterAll
	static void stop() throws Exception {
		keeper.close();
		Framework.stop();
	}

	/** Writes the value under an any-typed tag, as the host writes a registered XMLable, and reads it back. */
	private static Object roundTrip(Object value) {
		// The same tag object is used to write and to read, so the reader looks for the element
		// the writer produced.
		XMLTag tag = new XMLAnyTag("value");
		StringWriter writer = new StringWriter();
		XMLWriter.writeOutput(value, writer, tag);
		return XMLReader.readInput(tag, new StringReader(writer.toString()));
	}

	/** The rows of the configuration's query, read through its own fields. */
	private static Map<String, Double> rows(DrillDownSourceConfiguration configuration, List<QuantizedField> quantized, SummarizedField sum) {
		// Keys join the two quantized values with |, as in Apple|0; a second row with the same key
		// would replace the first.
		Map<String, Double> rows = new TreeMap<>();
		IQueryResults<ResultField> results = configuration.getResults();
		try {
			while (results.nextRow()) {
				rows.put(results.getValue(quantized.get(0)) + "|" + results.getValue(quantized.get(1)), ((Number) results.getValue(sum)).doubleValue());
			}
		} finally {
			// The results are disposed even when reading a row throws.
			results.dispose();
		}
		return rows;
	}

	/** What a matrix is linked to and how: its source, quantized and summarized fields (field, quantizer or summarizer, label), qualifier and auto refresh. */
	private static List<Object> settings(QAggregationMatrix matrix) {
		IAggregatedDataSource source = matrix.getDataSource();
		// A missing qualifier becomes an empty string, since List.of throws on a null element.
		return List.of(source.getClass(), source.getLabel(),
				matrix.getQuantizedCategories().stream().map(QQuantizedCategory::getQuantizedField).map(f -> field(f, f.getQuantizer())).toList(),
				matrix.getDataItems().stream().map(d -> field(d.getField(), d.getField().getSummarizer())).toList(),
				matrix.getQualifier() == null ? "" : matrix.getQualifier().getShortString(), matrix.isAutoUpdate());
	}

	private static String field(ResultField field, Object how) {
		// Uses the class name of the quantizer or summarizer rather than the object itself, so an
		// instance read back compares equal to the original.
		return field.getField().getName() + " " + how.getClass().getName() + " " + field.getLabel();
	}

	@Test
	void aModelDocumentSavedWithItsSourcesOpensLinkedAndUpdatesTheSame(@TempDir Path folder) throws Exception {
		ModelDocument document = application.openNewDocument();
		QModel model = document.getModel();
		XAggregatedDataSourceManager manager = XAggregatedDataSourceManager.cFactory.getManager(model);
		// products of an H2 table, the sum and the count of QTY, only rows over 3, auto refresh on
		try (Statement s = keeper.createStatement()) {
			// A copy, so the rows changed later in this test leave SALE as the drill-down test
			// expects it.
			s.execute("CREATE TABLE SHOP AS SELECT * FROM SALE");
		}
		QInternalAggregationMatrix sales = link(model, manager.addDataSource(XSQLAggregatedDataSource.cFactory.create("Shop", new ConnectionInfo(URL), null,
				"PUBLIC", "SHOP")), AggregationFunction.SUM, AggregationFunction.COUNT);
		// The term restricts QTY of the table behind the sales matrix's source.
		XComparatorQualifierTerm over3 = (XComparatorQualifierTerm) new QualifierTermFactory().createFieldComparatorTerm(sales.getDataSource().getTable().getField("QTY"));
		over3.setComparator(AggregationQualifierComparators.map(Comparator.GreaterThan));
		over3.replaceRHS(List.of(XQualifierExpression.Value.cFactory.create(3)));
		// and ids in bins of 10, labelled in a number format of its own
		QCategory ids = QCategory.cFactory.create("Ids");
		inTransaction(() -> {
			sales.setQualifier(over3);
			sales.setAutoUpdate(true);
			sales.getMatrix().addCategory(ids);
			// Bins of width 10 from 0, labelled with the 0.0 format in the US locale; ids 1 to 7
			// all fall in one bin, labelled 0.0 - 9.0 as checked at the end.
			sales.setFieldOnCategory(ids, new QuantizedField(sales.getDataSource().getTable().getField("ID"),
					new SQLBinQuantizer(0, 10, XStandardNumberFormat.cFactory.getNumberFormat("0.0", Locale.US), Sort.Ascending)));
		});
		// products of a column store made from a text file, the sum of qty
		File text = Files.writeString(folder.resolve("stock.csv"), "id,product,qty\n1,Apple,4\n2,Pear,6\n3,Apple,1\n").toFile();
		IAggregatedDataSource store = manager.addDataSource(XTwoDimensionalDataAggregatedDataSource.cFactory.create(new DelimitedText2DDataSource(text, ",", "id")));
		QMatrix matrix = model.createMatrix();
		QInternalAggregationMatrix stock = (QInternalAggregationMatrix) matrix.getInterface(QAggregationMatrix.class);
		inTransaction(() -> {
			stock.setDataSource(store);
			// The new matrix's first category takes product with the field's default quantizer.
			stock.setFieldOnCategory(matrix.getCategoryAt(0), new QuantizedField(store.getTable().getField("product"),
					store.getTable().getField("product").getDefaultQuantizer().create()));
			stock.createDataItemCategory(List.of(new SummarizedField(store.getTable().getField("qty"), new ColumnSum())));
		});
		// Both are updated before saving, so the saved cells are filled and can be compared with
		// the reopened ones.
		inTransaction(sales::update);
		inTransaction(stock::update);

		File file = folder.resolve("model.xml").toFile();
		application.save(document, file);
		// Opening the file builds a separate model, so any match below comes from what the file
		// held.
		QModel reopened = application.open(file).getModel();

		List<QAggregationMatrix> originals = List.of(sales, stock);
		List<QAggregationMatrix> opened = new ArrayList<>();
		// The reopened matrices are compared with sales and stock by position, so the model must
		// give them back in that order.
		reopened.getMatrices().forEach(m -> opened.add(m.getInterface(QAggregationMatrix.class)));
		assertEquals(originals.stream().map(PersistenceTest::settings).toList(), opened.stream().map(PersistenceTest::settings).toList());
		// Each reopened matrix uses a source registered in the reopened model's manager, in the
		// same order.
		assertEquals(opened.stream().map(QAggregationMatrix::getDataSource).toList(), XAggregatedDataSourceManager.cFactory.getManager(reopened).getDataSources());
		// the qualifier restricts a field of the reopened source
		assertEquals(opened.get(0).getDataSource().getTable().getField("QTY"), ((XComparatorQualifierTerm) opened.get(0).getQualifier()).getField());
		for (int i = 0; i < 2; i++) {
			// isEquivalentTo compares sources that belong to different models.
			assertTrue(originals.get(i).getDataSource().isEquivalentTo(opened.get(i).getDataSource()));
			assertEquals(cells(originals.get(i).getMatrix()), cells(opened.get(i).getMatrix()));
		}

		// a new Plum row of 30 and an Apple row changed to 1, under the qualifier's 3: both models update to the same items and cells
		try (Statement s = keeper.createStatement()) {
			s.execute("INSERT INTO SHOP VALUES (7, 'Plum', 30)");
			// The qualifier keeps QTY over 3, so the new Plum 30 counts and Apple's ID 6, now 1,
			// drops out.
			s.execute("UPDATE SHOP SET QTY = 1 WHERE ID = 6");
		}
		for (int i = 0; i < 2; i++) {
			// Each pair is updated from the same table state before comparing.
			inTransaction(originals.get(i)::update);
			inTransaction(opened.get(i)::update);
			// The item names on every axis must match, not only the cells.
			for (int axis = 0; axis < originals.get(i).getMatrix().getCategories().size(); axis++) {
				assertEquals(names(originals.get(i).getMatrix().getCategoryAt(axis)), names(opened.get(i).getMatrix().getCategoryAt(axis)));
			}
			assertEquals(cells(originals.get(i).getMatrix()), cells(opened.get(i).getMatrix()));
		}
		assertEquals(List.of("Apple", "Pear", "Plum"), names(opened.get(0).getMatrix().getCategoryAt(0)));
		// The ids category is found by its index in the original matrix, which relies on the
		// reopened one keeping the category order.
		assertEquals(List.of("0.0 - 9.0"), names(opened.get(0).getMatrix().getCategoryAt(sales.getMatrix().getCategories().indexOf(ids))));
		// Over 3: Apple 10 and 20 give sum 30, count 2; Pear 5 (3 is out) gives 5 and 1; Plum 7
		// and 30 give 37 and 2. Each product lists its sum then its count.
		assertEquals(List.of("30", "2", "5", "1", "37", "2"), cells(opened.get(0).getMatrix()));
	}

	@Test
	void drillDownOfAnSQLSourceReadsBackAndQueriesTheSameRows() {
		// The source comes from the SQL factory found in the registry; orElseThrow fails the test
		// when none is registered.
		XSQLAggregatedDataSource source = AggregatedDataSourceFactoryRegistry.instance().getFactories().stream().filter(XSQLAggregatedDataSource.Factory.class::isInstance)
				.map(XSQLAggregatedDataSource.Factory.class::cast).findFirst().orElseThrow().create("Sales", new ConnectionInfo(URL), null, "PUBLIC", "SALE");
		IAggregationField product = source.getTable().getField("PRODUCT");
		IAggregationField qty = source.getTable().getField("QTY");
		// Product with its default quantizer; QTY in bins of 10 from 0, whose values 0, 1 and 2
		// appear in the row keys.
		List<QuantizedField> quantized = List.of(new QuantizedField(product, product.getDefaultQuantizer().create()), new QuantizedField(qty, new SQLBinQuantizer(0, 10)));
		// Picks the SQL function summarizer for SUM among QTY's available summarizers; orElseThrow
		// fails the test when it is absent.
		SummarizedField sum = new SummarizedField(qty, qty.getAvailableSummarizers().stream().filter(f -> f instanceof SQLFunctionSummarizerFactory
				&& ((SQLFunctionSummarizerFactory) f).getAggregationFunction() == AggregationFunction.SUM).findFirst().orElseThrow().create());
		QualifierTermFactory terms = new QualifierTermFactory();
		XComparatorQualifierTerm notPlum = (XComparatorQualifierTerm) terms.createFieldComparatorTerm(product);
		notPlum.setComparator(AggregationQualifierComparators.map(Comparator.NotEqualTo));
		notPlum.replaceRHS(List.of(XQualifierExpression.Value.cFactory.create("Plum")));
		XComparatorQualifierTerm over3 = (XComparatorQualifierTerm) terms.createFieldComparatorTerm(qty);
		over3.setComparator(AggregationQualifierComparators.map(Comparator.GreaterThan));
		over3.replaceRHS(List.of(XQualifierExpression.Value.cFactory.create(3)));
		// Both terms must hold: product other than Plum and QTY over 3.
		XQualifierTerm qualifier = (XQualifierTerm) terms.createLogicalTerm(notPlum, LogicalOperator.AND, over3);
		DrillDownSourceConfiguration configuration = new DrillDownSourceConfiguration(qualifier, quantized, List.of(sum), source.getTable());

		// written with the fields after it, which are then written as references to the configuration's own
		List<?> readBack = (List<?>) roundTrip(List.of(configuration, quantized.get(0), quantized.get(1), sum));
		// The configuration is the first element of the list read back; the fields follow it in
		// the order written.
		DrillDownSourceConfiguration read = (DrillDownSourceConfiguration) readBack.get(0);

		assertNotSame(configuration, read);
		// A distinct object that still equals the original.
		assertEquals(configuration, read);
		// Rows kept: Apple 10, 20, 4 and Pear 5 (Pear 3 fails over 3, Plum is excluded). 4 and 5
		// fall in bin 0, 10 in bin 1, 20 in bin 2, each bin holding one row.
		Map<String, Double> expected = Map.of("Apple|0", 4.0, "Apple|1", 10.0, "Apple|2", 20.0, "Pear|0", 5.0); // product | bin of 10 -> sum of QTY over 3, no Plum
		assertEquals(new TreeMap<>(expected), rows(configuration, quantized, sum));
		// The configuration read back is queried through the fields read with it, since results
		// are fetched by the configuration's own field objects.
		assertEquals(new TreeMap<>(expected), rows(read, List.of((QuantizedField) readBack.get(1), (QuantizedField) readBack.get(2)), (SummarizedField) readBack.get(3)));
	}

	@Test
	void importOptionsKeepBothFlagsAndOldFilesAllowCellEdit() {
		// All four combinations of the two flags.
		for (boolean hide : new boolean[] { false, true }) {
			for (boolean allow : new boolean[] { false, true }) {
				ImportOptions options = new ImportOptions();
				// The enum's last constant, whichever it is.
				options.setUpdateBehavior(UpdateBehavior.values()[UpdateBehavior.values().length - 1]);
				options.setHideItemCategory(hide);
				options.setAllowImportCellEdit(allow);
				ImportOptions read = (ImportOptions) roundTrip(options);
				assertEquals(options.getUpdateBehavior(), read.getUpdateBehavior());
				// Both flags come back as written in each combination.
				assertEquals(List.of(hide, allow), List.of(read.isHideItemCategory(), read.isAllowImportCellEdit()));
			}
		}

		// a file from before the cell-edit flag: the options read from it allow editing
		ImportOptions old = (ImportOptions) XMLReader.readInput(new XMLAnyTag("value"),
				new StringReader("<value type=\"object\" class=\"com.sytalin.dataimport.core.ImportOptions\" version=\"3000\"/>"));
		// A file without the cell-edit flag reads as allowing cell edit, while hide stays false.
		assertTrue(old.isAllowImportCellEdit());
		assertFalse(old.isHideItemCategory());
	}
}
