/*
 * Tests, on an H2 in-memory database filled once per class, how an aggregation matrix linked to an
 * SQL data source gets its items and cell values from queries. Shared helpers build data sources,
 * quantized and summarized fields, qualifier terms and linked matrices, and read back item names
 * and cells. Model changes run through inTransaction so that they commit. The tests cover
 * grouping, descriptors, qualifiers, auto refresh, validation, unlinking, failures while updating
 * several matrices, permissions, preferences, sorting, an all-rows category, a union of quantized
 * values, and two matrices sharing one quantized category.
 */
package com.sytalin.aggregation.core.internal.matrix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.subx.framework.Framework;
import com.subx.general.core.api.context.XGlobalContext;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.api.permission.PermissionException;
import com.subx.general.core.api.region.XCoordinate;
import com.subx.general.core.api.transaction.ITransaction;
import com.subx.general.core.iapi.role.CurrentSession;
import com.subx.general.core.iapi.transaction.TransactionManager;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.Sort;
import com.subx.jdbc.core.api.ConnectionInfo;
import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.AggregationGrants;
import com.sytalin.aggregation.core.api.AggregatorAddFieldException;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.QuantizedValues;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.ValidationError;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.XDataNavPreferences;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataItemCategory;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.core.api.qualifier.AggregationQualifierComparators;
import com.sytalin.aggregation.core.api.qualifier.Comparator;
import com.sytalin.aggregation.core.api.qualifier.QualifierTermFactory;
import com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XQualifierExpression;
import com.sytalin.aggregation.core.api.sql.XSQLAggregatedDataSource;
import com.sytalin.aggregation.core.iapi.DataNavPreferences;
import com.sytalin.aggregation.core.iapi.UpdateError;
import com.sytalin.aggregation.core.iapi.UpdateUtilities;
import com.sytalin.aggregation.core.iapi.matrix.IQuantizedFieldRendezvousHandler;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAggregationMatrix;
import com.sytalin.aggregation.core.internal.sql.SQLFunctionSummarizerFactory;
import com.sytalin.core.iapi.QInternalModelDocumentApplication;
import com.sytalin.core.internal.ModelDocumentApplication;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QExpression;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;
import com.sytalin.engine.api.QNode;
import com.sytalin.engine.iapi.QInternalCategory;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.sytalin.engine.iapi.QInternalModel;
import com.sytalin.engine.iapi.QInternalNode;

/** The aggregation matrix on the host's engine: a matrix linked to an SQL data source fills itself. */
public class AggregationMatrixTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after a connection closes, so
	 * each data source's own connections see the tables that start() creates.
	 */
	private static final String URL = "jdbc:h2:mem:matrix;DB_CLOSE_DELAY=-1";
	/**
	 * One connection is held open for the whole class. It runs the setup SQL and the direct table
	 * changes that some tests make outside the model.
	 */
	private static Connection keeper;

	@BeforeAll
	static void start() throws Exception {
		// Set before Framework.start(), so the framework starts with this property naming a new,
		// empty temporary directory.
		System.setProperty("subx.configuration.user", Files.createTempDirectory("matrix-prefs").toString());
		// Installs the application only when no instance is registered yet, so a class run after
		// another one in the same JVM does not install it twice.
		if (QInternalModelDocumentApplication.cFactory.getInstance() == null) {
			new ModelDocumentApplication().install();
		}
		Framework.start();
		keeper = DriverManager.getConnection(URL);
		try (Statement s = keeper.createStatement()) {
			// SALE sums by product to Apple 33 over 3 rows (10 + 20 + 3), Pear 5 and Plum 7.
			// OLD_STOCK has ITEM in place of PRODUCT and no rows, for the validation check.
			s.execute("CREATE TABLE SALE (ID INT PRIMARY KEY, REGION VARCHAR(20), PRODUCT VARCHAR(20), QTY INT)");
			s.execute("INSERT INTO SALE VALUES (1, 'North', 'Apple', 10), (2, 'North', 'Pear', 5), (3, 'South', 'Apple', 20),"
					+ " (4, 'South', 'Plum', 7), (5, 'North', 'Apple', 3)");
			s.execute("CREATE TABLE STOCK (ID INT PRIMARY KEY, PRODUCT VARCHAR(20), QTY INT)");
			s.execute("INSERT INTO STOCK VALUES (1, 'Apple', 4), (2, 'Pear', 6)");
			s.execute("CREATE TABLE OLD_STOCK (ID INT PRIMARY KEY, ITEM VARCHAR(20), QTY INT)");
			s.execute("CREATE TABLE ORDERS (ID INT PRIMARY KEY, PRODUCT VARCHAR(20), QTY INT)");
			s.execute("INSERT INTO ORDERS VALUES (1, 'Fig', 2), (2, 'Fig', 3)");
			s.execute("CREATE TABLE RETURNS (ID INT PRIMARY KEY, PRODUCT VARCHAR(20), QTY INT)");
			s.execute("INSERT INTO RETURNS VALUES (1, 'Fig', 1)");
			s.execute("CREATE TABLE WAREHOUSE (ID INT PRIMARY KEY, PRODUCT VARCHAR(20), QTY INT)");
			s.execute("INSERT INTO WAREHOUSE VALUES (1, 'Apple', 2), (2, 'Plum', 4), (3, 'Apple', 1)");
		}
	}

	@AfterAll
	static void stop() throws Exception {
		keeper.close();
		Framework.stop();
	}

	/**
	 * Commits in finally, so the commit happens even when the operation throws. The exception
	 * still propagates afterwards, which the assertThrows calls around inTransaction depend on.
	 */
	public static void inTransaction(VoidOperation operation) {
		ITransaction transaction = TransactionManager.instance().begin();
		try {
			operation.perform();
		} finally {
			TransactionManager.instance().commit(transaction);
		}
	}

	static XSQLAggregatedDataSource sales(String table) {
		// The table name doubles as the label, and the schema is PUBLIC, where H2 puts unqualified
		// tables.
		return XSQLAggregatedDataSource.cFactory.create(table, new ConnectionInfo(URL), null, "PUBLIC", table);
	}

	static QuantizedField quantized(IAggregatedDataSource source, String name) {
		IAggregationField field = source.getTable().getField(name);
		// Each call creates a new quantizer from the field's default factory, so two
		// QuantizedFields built here share no quantizer instance.
		return new QuantizedField(field, field.getDefaultQuantizer().create());
	}

	static SummarizedField summarized(IAggregatedDataSource source, String name, AggregationFunction function) {
		IAggregationField field = source.getTable().getField(name);
		// Takes the first SQLFunctionSummarizerFactory for the function and passes over other
		// factories, such as the weighted average. orElseThrow fails with NoSuchElementException
		// when the field offers none.
		ISummarizer summarizer = field.getAvailableSummarizers().stream().filter(f -> f instanceof SQLFunctionSummarizerFactory
				&& ((SQLFunctionSummarizerFactory) f).getAggregationFunction() == function).findFirst().orElseThrow().create();
		return new SummarizedField(field, summarizer);
	}

	public static List<String> names(QCategory category) {
		// Names come in the category's item order across all groups: a category grouped by region
		// lists its items group after group.
		return category.getItems().stream().map(QItem::getName).collect(Collectors.toList());
	}

	/** Every cell of the matrix, the last axis running fastest, as its string representation. */
	public static List<String> cells(QMatrix matrix) {
		List<String> values = new ArrayList<>();
		// Two items by two data items yield four values in the order item1/data1, item1/data2,
		// item2/data1, item2/data2. An empty cell gives an empty string, as in the rendezvous
		// test.
		matrix.getFullRange().stream().forEach(c -> values.add(matrix.getCell(c).getValue().getStringRepresentation()));
		return values;
	}

	/** A new matrix of the model linked to the source: PRODUCT on its first category, a data item of each function. */
	public static QInternalAggregationMatrix link(QModel model, IAggregatedDataSource source, AggregationFunction... functions) {
		// The data source is set before the field. The data item category is created in a later
		// transaction, after the PRODUCT field is committed. With no functions, it gets an empty
		// list.
		QMatrix matrix = model.createMatrix();
		QInternalAggregationMatrix aggregation = (QInternalAggregationMatrix) matrix.getInterface(QAggregationMatrix.class);
		inTransaction(() -> {
			aggregation.setDataSource(source);
			aggregation.setFieldOnCategory(matrix.getCategoryAt(0), quantized(source, "PRODUCT"));
		});
		inTransaction(() -> aggregation.createDataItemCategory(
				Stream.of(functions).map(f -> summarized(source, "QTY", f)).collect(Collectors.toList())));
		return aggregation;
	}

	@Test
	void linkedMatrixFillsItsCellsFromOneQuery() {
		QModel model = QModel.cFactory.create();
		XAggregatedDataSourceManager manager = XAggregatedDataSourceManager.cFactory.getManager(model);
		IAggregatedDataSource source = manager.addDataSource(sales("SALE"));
		QInternalAggregationMatrix aggregation = link(model, source, AggregationFunction.SUM, AggregationFunction.COUNT);
		QMatrix matrix = aggregation.getMatrix();
		QQuantizedCategory products = matrix.getCategoryAt(0).getInterface(QQuantizedCategory.class);
		// Apple has QTY 10, 20 and 3, giving SUM 33 and COUNT 3. With products outermost and data
		// items fastest, the cells read Apple SUM, Apple COUNT, Pear SUM, and so on.
		inTransaction(aggregation::update);
		assertEquals(List.of("Apple", "Pear", "Plum"), names(products.getCategory()));
		// Both data items are on QTY, so the second one gets the suffix " 2".
		assertEquals(List.of("QTY", "QTY 2"), names(aggregation.getDataItemCategory().getCategory()));
		assertEquals(List.of("33", "3", "5", "1", "7", "1"), cells(matrix));
		assertEquals(List.of(source), manager.getDataSources());
		assertEquals(List.of(aggregation), manager.getReferences(source));

		// a grouping field makes groups, an item descriptor field fills the items' descriptors, the qualifier restricts the rows
		SummarizedField maximum = summarized(source, "QTY", AggregationFunction.MAX);
		// No update call follows, so the assertions below rely on the matrix refreshing when this
		// transaction commits.
		inTransaction(() -> {
			products.addGroupingField(quantized(source, "REGION"));
			products.addItemDescriptorField(maximum);
			aggregation.setQualifier(term(source, "QTY", Comparator.GreaterThan, 4));
		});
		// QTY > 4 drops North Apple 3. North keeps Apple 10 and Pear 5, and South keeps Apple 20
		// and Plum 7. Apple therefore appears once per group, each SUM cell has COUNT 1, and each
		// MAX descriptor equals its single value.
		assertEquals(List.of("North", "South"), products.getCategory().getChildren().stream().map(QNode::getName).collect(Collectors.toList()));
		assertEquals(List.of("Apple", "Pear", "Apple", "Plum"), names(products.getCategory()));
		assertEquals(List.of("10", "1", "5", "1", "20", "1", "7", "1"), cells(matrix));
		assertEquals(List.of("10", "5", "20", "7"), products.getCategory().getItems().stream()
				.map(i -> i.getDescriptorValue(maximum.getLabel())).collect(Collectors.toList()));
	}

	static XComparatorQualifierTerm term(IAggregatedDataSource source, String name, Comparator comparator, Object value) {
		// A value that is already an XQualifierExpression, such as a formula or a field, becomes
		// the single right-hand side as it is. Any other value is wrapped as a Value expression.
		XComparatorQualifierTerm term = (XComparatorQualifierTerm) new QualifierTermFactory()
				.createFieldComparatorTerm(source.getTable().getField(name));
		term.setComparator(AggregationQualifierComparators.map(comparator));
		term.replaceRHS(List.of(value instanceof XQualifierExpression ? (XQualifierExpression) value : XQualifierExpression.Value.cFactory.create(value)));
		return term;
	}

	@Test
	void aFormulaQualifierIsParsedOnTheModelAndRestrictsTheRows() {
		QModel model = QModel.cFactory.create();
		QInternalAggregationMatrix aggregation = link(model, XAggregatedDataSourceManager.cFactory.getManager(model).addDataSource(sales("SALE")),
				AggregationFunction.SUM);
		// The list is parsed on the model's dummy table and passed as a String formula. IN then
		// keeps Apple (33) and Plum (7).
		QExpression list = ((QInternalModel) model).getDummyTable().parseExpression("\"Apple\", \"Plum\"");
		inTransaction(() -> aggregation.setQualifier(term(aggregation.getDataSource(), "PRODUCT", Comparator.In,
				XQualifierExpression.QFormulaExpression.cFactory.create(list, DataType.String, true))));
		inTransaction(aggregation::update);
		assertEquals(List.of("Apple", "Plum"), names(aggregation.getMatrix().getCategoryAt(0)));
		assertEquals(List.of("33", "7"), cells(aggregation.getMatrix()));

		// LIKE takes a text argument on a number field too
		inTransaction(() -> aggregation.setQualifier(term(aggregation.getDataSource(), "QTY", Comparator.Like, "1%")));
		inTransaction(aggregation::update);
		assertEquals(List.of("Apple"), names(aggregation.getMatrix().getCategoryAt(0)));
		assertEquals(List.of("10"), cells(aggregation.getMatrix()));

		// a field of another source as the argument is refused
		IAggregationField stock = XAggregatedDataSourceManager.cFactory.getManager(model).addDataSource(sales("STOCK")).getTable().getField("QTY");
		// assertThrows wraps the whole inTransaction call, because the exception leaves it only
		// after the commit in finally.
		assertThrows(AggregatorAddFieldException.class, () -> inTransaction(() -> aggregation.setQualifier(
				term(aggregation.getDataSource(), "QTY", Comparator.GreaterThan, XQualifierExpression.Field.cFactory.create(stock)))));
	}

	@Test
	void autoRefreshValidationAndUnlink() throws Exception {
		QModel model = QModel.cFactory.create();
		XSQLAggregatedDataSource source = (XSQLAggregatedDataSource) XAggregatedDataSourceManager.cFactory.getManager(model)
				.addDataSource(sales("STOCK"));
		QInternalAggregationMatrix aggregation = link(model, source, AggregationFunction.SUM);
		QMatrix matrix = aggregation.getMatrix();
		inTransaction(aggregation::update);
		assertEquals(List.of("4", "6"), cells(matrix));

		// auto refresh: a change of the data source updates the matrix when the transaction ends
		try (Statement s = keeper.createStatement()) {
			// These rows are written through the class connection, outside the model, so the
			// matrix sees them only when it next refreshes. Kiwi 9 and Apple 1 make Apple 4 + 1 =
			// 5.
			s.execute("INSERT INTO STOCK VALUES (3, 'Kiwi', 9), (4, 'Apple', 1)");
		}
		inTransaction(() -> aggregation.setAutoUpdate(false));
		// The label change is a change of the data source. With auto update off, the matrix keeps
		// 4 and 6 after the commit.
		inTransaction(() -> source.setLabel("Stock"));
		assertEquals(List.of("4", "6"), cells(matrix));
		inTransaction(() -> aggregation.setAutoUpdate(true));
		// With auto update on, the same kind of change refreshes the matrix at commit, and the
		// refresh reads the rows inserted above.
		inTransaction(() -> source.setLabel("Stock on hand"));
		assertEquals(List.of("Apple", "Kiwi", "Pear"), names(matrix.getCategoryAt(0)));
		assertEquals(List.of("5", "9", "6"), cells(matrix));

		// validation against a source without the PRODUCT field
		List<ValidationError> errors = aggregation.validateDataSource(sales("OLD_STOCK"));
		assertEquals(List.of(ValidationError.Type.CATEGORY_FIELD), errors.stream().map(ValidationError::getType).collect(Collectors.toList()));
		// SALE has both PRODUCT and QTY, so its list of errors is empty.
		assertEquals(List.of(), aggregation.validateDataSource(sales("SALE")));

		// unlink leaves a plain matrix with its items and values
		inTransaction(aggregation::unlink);
		assertEquals(null, aggregation.getDataSource());
		assertEquals(null, matrix.getCategoryAt(0).getInterface(QQuantizedCategory.class));
		assertEquals(List.of("Apple", "Kiwi", "Pear"), names(matrix.getCategoryAt(0)));
		// The items and values checked are those left by the auto refresh above.
		assertEquals(List.of("5", "9", "6"), cells(matrix));
	}

	@Test
	void updateAllReportsEachFailure() throws Exception {
		QModel model = QModel.cFactory.create();
		XAggregatedDataSourceManager manager = XAggregatedDataSourceManager.cFactory.getManager(model);
		// Both matrices already hold values by the time link returns: after RETURNS is dropped
		// below, the returns matrix still shows the Fig 1 it read before.
		QInternalAggregationMatrix orders = link(model, manager.addDataSource(sales("ORDERS")), AggregationFunction.SUM);
		QInternalAggregationMatrix returns = link(model, manager.addDataSource(sales("RETURNS")), AggregationFunction.SUM);
		try (Statement s = keeper.createStatement()) {
			// ORDERS gains Fig 4 and Date 8, so Fig totals 2 + 3 + 4 = 9. Dropping RETURNS makes
			// its source fail.
			s.execute("INSERT INTO ORDERS VALUES (3, 'Fig', 4), (4, 'Date', 8)");
			s.execute("DROP TABLE RETURNS");
		}
		List<QAggregationMatrix> all = model.getMatrices().stream().map(m -> m.getInterface(QAggregationMatrix.class))
				.collect(Collectors.toList());
		// updateMatrices goes on past the RETURNS failure. The orders matrix is refreshed, and the
		// one error is a SourceError whose target is the returns source.
		List<UpdateError<?>> errors = UpdateUtilities.updateMatrices(all);
		assertEquals(List.of("Date", "Fig"), names(orders.getMatrix().getCategoryAt(0)));
		assertEquals(List.of("8", "9"), cells(orders.getMatrix()));
		assertEquals(1, errors.size());
		assertInstanceOf(UpdateError.SourceError.class, errors.get(0));
		assertEquals(returns.getDataSource(), errors.get(0).getTarget());
		assertEquals(List.of("1"), cells(returns.getMatrix()));

		// after a failed update of its category a user's rename is still recorded, so the next update keeps it
		QQuantizedCategory products = returns.getMatrix().getCategoryAt(0).getInterface(QQuantizedCategory.class);
		// RETURNS is still missing, so the category update throws, and the commit in inTransaction
		// still runs.
		assertThrows(RuntimeException.class, () -> inTransaction(products::update));
		QItem fig = returns.getMatrix().getCategoryAt(0).getItems().get(0);
		// Renames the item that the category holds. Once the table is back, the next update keeps
		// "Figs" and reads the new QTY 2.
		inTransaction(() -> ((QInternalNode) fig).forceName("Figs"));
		try (Statement s = keeper.createStatement()) {
			s.execute("CREATE TABLE RETURNS (ID INT PRIMARY KEY, PRODUCT VARCHAR(20), QTY INT)");
			s.execute("INSERT INTO RETURNS VALUES (1, 'Fig', 2)");
		}
		inTransaction(returns::update);
		assertEquals(List.of("Figs"), names(returns.getMatrix().getCategoryAt(0)));
		assertEquals(List.of("2"), cells(returns.getMatrix()));
	}

	@Test
	void permissionsAndPreferences() {
		QModel model = QModel.cFactory.create();
		XAggregatedDataSourceManager manager = XAggregatedDataSourceManager.cFactory.getManager(model);
		IAggregatedDataSource source = manager.addDataSource(sales("SALE"));
		QInternalAggregationMatrix aggregation = link(model, source, AggregationFunction.SUM);
		QMatrix matrix = aggregation.getMatrix();
		QQuantizedCategory products = matrix.getCategoryAt(0).getInterface(QQuantizedCategory.class);
		// Grouping by REGION splits the products into North and South before the permission
		// checks.
		inTransaction(() -> products.addGroupingField(quantized(source, "REGION")));
		QInternalCategory dataItemCategory = (QInternalCategory) aggregation.getDataItemCategory().getCategory();

		// AggregationPermissionManager refuses these, through the engine and through the permissions themselves
		assertThrows(PermissionException.class, () -> dataItemCategory.removeDescriptor("Summarization Method"));
		assertThrows(PermissionException.class, () -> products.getCategory().groupChildNodes(0, 2));
		assertThrows(PermissionException.class, () -> matrix.addCategory(QDataItemCategory.cFactory.create(List.of()).getCategory()));
		XCoordinate importCell = matrix.getFullRange().stream().findFirst().orElseThrow();
		// The import cell is the first coordinate of the full range. Setting its value is refused
		// until the import options allow editing import cells.
		assertFalse(QInternalMatrix.cCanSetCellValue.checkPermission((QInternalMatrix) matrix, importCell));
		aggregation.getImportOptions().setAllowImportCellEdit(true);
		assertTrue(QInternalMatrix.cCanSetCellValue.checkPermission((QInternalMatrix) matrix, importCell));

		// the grants of the current session
		CurrentSession.withhold(AggregationGrants.cAggregation);
		try {
			assertFalse(aggregation.canUpdate());
			assertThrows(PermissionException.class, () -> manager.addDataSource(sales("STOCK")));
		} finally {
			CurrentSession.restore(AggregationGrants.cAggregation);
		}
		assertTrue(aggregation.canUpdate());

		// the unique-items limit of the preferences caps a quantized category; the preferences are written and read back
		XDataNavPreferences preferences = XDataNavPreferences.getPreferences();
		// The old limit is kept so that the finally block can set it and commit it again, which
		// stops the limit of 2 from outliving this test.
		int limit = preferences.getUniqueItemsLimit();
		preferences.setUniqueItemsLimit(2);
		try {
			inTransaction(aggregation::update);
			assertEquals(1, products.getCategory().getItemCount());
			preferences.commit();
			// A new DataNavPreferences instance sees 2, so commit wrote the value to where a fresh
			// instance reads it.
			assertEquals(2, new DataNavPreferences().getUniqueItemsLimit());
		} finally {
			preferences.setUniqueItemsLimit(limit);
			preferences.commit();
		}
		// With the old limit back, the update restores all four grouped items: Apple and Pear
		// under North, and Apple and Plum under South.
		inTransaction(aggregation::update);
		assertEquals(List.of("Apple", "Pear", "Apple", "Plum"), names(products.getCategory()));
	}

	@Test
	void sortingAndAllRows() {
		QModel model = QModel.cFactory.create();
		IAggregatedDataSource source = XAggregatedDataSourceManager.cFactory.getManager(model).addDataSource(sales("SALE"));

		// a descending quantizer sorts the items
		QMatrix sorted = model.createMatrix();
		QInternalAggregationMatrix byProduct = (QInternalAggregationMatrix) sorted.getInterface(QAggregationMatrix.class);
		QuantizedField product = quantized(source, "PRODUCT");
		inTransaction(() -> {
			byProduct.setDataSource(source);
			// createCopy(Sort.Descending) copies the default quantizer with descending order,
			// giving Plum, Pear, Apple.
			byProduct.setFieldOnCategory(sorted.getCategoryAt(0),
					new QuantizedField(product.getField(), product.getQuantizer().createCopy(Sort.Descending)));
		});
		inTransaction(byProduct::update);
		assertEquals(List.of("Plum", "Pear", "Apple"), names(sorted.getCategoryAt(0)));

		// with data items only, the all-rows category holds one item per row
		QMatrix rows = model.createMatrix();
		QInternalAggregationMatrix allRows = (QInternalAggregationMatrix) rows.getInterface(QAggregationMatrix.class);
		inTransaction(() -> {
			// There is a data item category but no category field. With auto include all rows on,
			// the row category gets one item per SALE ID, 1 to 5, and each cell holds that row's
			// QTY.
			allRows.setDataSource(source);
			allRows.createDataItemCategory(List.of(summarized(source, "QTY", AggregationFunction.SUM)));
			allRows.setAutoIncludeAllRows(true);
		});
		inTransaction(allRows::update);
		assertTrue(allRows.isIncludeAllRows());
		assertEquals(List.of("1", "2", "3", "4", "5"), names(allRows.getRowCategory().getCategory()));
		assertEquals(List.of("10", "5", "20", "7", "3"), cells(rows));
	}

	@Test
	void aUnionOfValuesKeepsTheOrderOfBoth() {
		// The receiver gets modifiable ArrayLists, while the argument gets immutable List.of
		// lists.
		QuantizedValues values = QuantizedValues.create(new ArrayList<>(List.of("Apple", "Pear", "Plum")), new ArrayList<>(), true);
		// Each list keeps its own order, and shared values appear once: Fig comes before Apple,
		// Kiwi after Apple, then Pear and Plum, giving 5 values.
		values.union(QuantizedValues.create(List.of("Fig", "Apple", "Kiwi", "Plum"), List.of(), true), Sort.None);
		assertEquals(List.of("Fig", "Apple", "Kiwi", "Pear", "Plum"), values.getValues());
		assertEquals(5, values.size());
	}

	@Test
	void matricesOnTwoSourcesRendezvousOnAQuantizedField() {
		QModel model = QModel.cFactory.create();
		XAggregatedDataSourceManager manager = XAggregatedDataSourceManager.cFactory.getManager(model);
		// The sales matrix, on SALE by PRODUCT, gives Apple 33, Pear 5 and Plum 7.
		QInternalAggregationMatrix sales = link(model, manager.addDataSource(sales("SALE")), AggregationFunction.SUM);
		inTransaction(sales::update);
		QCategory products = sales.getMatrix().getCategoryAt(0);

		IAggregatedDataSource warehouse = manager.addDataSource(sales("WAREHOUSE"));
		QMatrix stock = model.createMatrix();
		QInternalAggregationMatrix aggregation = (QInternalAggregationMatrix) stock.getInterface(QAggregationMatrix.class);
		inTransaction(() -> {
			aggregation.setDataSource(warehouse);
			aggregation.createDataItemCategory(List.of(summarized(warehouse, "QTY", AggregationFunction.SUM)));
		});
		// the user agrees to rendezvous when the sales' product category is added to the stock matrix
		XGlobalContext.cInstance.register(IQuantizedFieldRendezvousHandler.class, (matrix, field, category) -> true);
		// The Default handler is registered again in finally, so the handler that always accepts
		// does not reach other tests.
		try {
			inTransaction(() -> stock.removeCategory(stock.getCategoryAt(0)));
			inTransaction(() -> stock.addCategory(products));
		} finally {
			XGlobalContext.cInstance.register(IQuantizedFieldRendezvousHandler.class, new IQuantizedFieldRendezvousHandler.Default());
		}
		inTransaction(aggregation::update);
		QQuantizedCategory shared = products.getInterface(QQuantizedCategory.class);
		// After the update, the shared category gives the stock aggregation a quantized field
		// whose source is WAREHOUSE.
		assertEquals(warehouse, shared.getQuantizedField(aggregation).getField().getSource());
		assertEquals(List.of("Apple", "Pear", "Plum"), names(stock.getCategoryAt(2)));
		// WAREHOUSE has Apple 2 + 1 = 3, no Pear row (so Pear's cell is empty) and Plum 4. The
		// sales matrix still reads 33, 5, 7.
		assertEquals(List.of("3", "", "4"), cells(stock));
		assertEquals(List.of("33", "5", "7"), cells(sales.getMatrix()));
	}
}
