/*
 * Tests an SQL aggregated data source against an H2 in-memory database of regions and five sales,
 * which start() creates once. A source comes from the registered factory and reads its fields from
 * the table. query() turns quantized fields, summarized fields and a qualifier into rows, which
 * the helper collects into a sorted map, and total() reduces that to the QTY sum under a
 * qualifier. The tests cover column types, summarizers including weighted averages, bin and
 * date-part quantizers, grouped values, joins, calculated fields and views, fourteen comparators
 * and logical terms, row limits, connection failures, and the SQL the dialects write.
 */
package com.sytalin.aggregation.core.internal.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.subx.framework.Framework;
import com.subx.general.core.api.factory.IFactory;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.qualifier.LogicalOperator;
import com.subx.jdbc.core.api.ConnectionInfo;
import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.AggregatorConnectionException;
import com.sytalin.aggregation.core.api.AggregatorTooManyRowsException;
import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IDateFieldQuantizer;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.IQueryResults;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.ResultField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.qualifier.AggregationQualifierComparators;
import com.sytalin.aggregation.core.api.qualifier.Comparator;
import com.sytalin.aggregation.core.api.qualifier.QualifierTermFactory;
import com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XGroupingTerm;
import com.sytalin.aggregation.core.api.qualifier.XQualifierExpression;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.api.sql.XSQLAggregatedDataSource;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationJoinTable;
import com.sytalin.aggregation.core.internal.qualifier.GroupingQualifierTerm;
import com.sytalin.aggregation.core.internal.sql.dialect.DialectRegistry;
import com.sytalin.aggregation.core.internal.sql.dialect.GenericSQL92Dialect;
import com.sytalin.aggregation.core.internal.sql.dialect.H2Dialect;
import com.sytalin.aggregation.core.internal.sql.dialect.MySQLDialect;
import com.sytalin.aggregation.core.internal.sql.dialect.OracleDialect;
import com.sytalin.aggregation.core.internal.sql.dialect.SQLServerDialect;
import com.sytalin.aggregation.core.internal.sql.dialect.PostgreSQLDialect;
import com.sytalin.core.iapi.QInternalModelDocumentApplication;
import com.sytalin.core.internal.ModelDocumentApplication;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The SQL data source over JDBC and its aggregation queries, on an H2 database the test fills. */
class SQLAggregatedDataSourceTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the database while the JVM runs, so sources that open their own
	 * connections see the tables after keeper's statement closes.
	 */
	private static final String URL = "jdbc:h2:mem:sqlsource;DB_CLOSE_DELAY=-1";
	private static Connection keeper;

	@BeforeAll
	static void start() throws Exception {
		if (QInternalModelDocumentApplication.cFactory.getInstance() == null)
			new ModelDocumentApplication().install();
		Framework.start();
		keeper = DriverManager.getConnection(URL);
		try (Statement s = keeper.createStatement()) {
			s.execute("CREATE TABLE REGION (ID INT PRIMARY KEY, NAME VARCHAR(20))");
			s.execute("CREATE TABLE SALE (ID INT PRIMARY KEY, REGION_ID INT REFERENCES REGION(ID), PRODUCT VARCHAR(20), QTY INT, "
					+ "PRICE DECIMAL(10,2), SOLD_ON DATE, SOLD_AT TIMESTAMP)");
			s.execute("INSERT INTO REGION VALUES (1, 'North'), (2, 'South')");
			// Row 5 has no region. QTY sums to 45 in all: Apple 30, Pear 8 and Plum 7.
			s.execute("INSERT INTO SALE VALUES (1, 1, 'Apple', 10, 1.50, DATE '2024-01-15', TIMESTAMP '2024-01-15 09:30:00'),"
					+ " (2, 1, 'Pear', 5, 2.00, DATE '2024-02-20', TIMESTAMP '2024-02-20 14:00:00'),"
					+ " (3, 2, 'Apple', 20, 1.25, DATE '2024-01-03', TIMESTAMP '2024-01-03 09:10:00'),"
					+ " (4, 2, 'Plum', 7, 3.00, DATE '2024-03-05', TIMESTAMP '2024-03-05 18:45:00'),"
					+ " (5, NULL, 'Pear', 3, 2.50, DATE '2024-02-01', TIMESTAMP '2024-02-01 09:00:00')");
		}
	}

	@AfterAll
	static void stop() throws Exception {
		keeper.close();
		Framework.stop();
	}

	/** The factory the core's plugin.xml registers for aggregated data sources. */
	private static XSQLAggregatedDataSource.Factory factory() {
		IFactory<? extends IAggregatedDataSource> factory = IAggregatedDataSource.cRegistry.getFactory(SQLAggregatedDataSource.class.getName());
		// assertInstanceOf fails the test when the registry gives another type, and otherwise
		// returns the factory cast to the expected type.
		return assertInstanceOf(XSQLAggregatedDataSource.Factory.class, factory);
	}

	private static XSQLAggregatedDataSource sales() {
		return factory().create("Sales", new ConnectionInfo(URL), null, "PUBLIC", "SALE");
	}

	private static IAggregationField field(XSQLAggregatedDataSource source, String name) {
		return source.getTable().getField(name);
	}

	private static ISummarizer summarizer(IAggregationField field, AggregationFunction function) {
		// Picks the first function-based factory with this function and passes over other
		// summarizer factories.
		return field.getAvailableSummarizers().stream().filter(f -> f instanceof SQLFunctionSummarizerFactory
				&& ((SQLFunctionSummarizerFactory) f).getAggregationFunction() == function).findFirst().orElseThrow().create();
	}

	/** Runs query(...) and reads every row: the quantized values joined by "|" mapped to the summarized values. */
	private static Map<String, List<Object>> query(XSQLAggregatedDataSource source, List<QuantizedField> quantized, List<SummarizedField> summarized,
			XQualifierTerm qualifier) {
		// A TreeMap makes the rows come out sorted by key, and a row with the same key as an
		// earlier one replaces it.
		Map<String, List<Object>> rows = new TreeMap<>();
		IQueryResults<ResultField> results = source.query(new ArrayList<>(quantized), summarized, qualifier);
		try {
			while (results.nextRow()) {
				// With no quantized fields the key is the empty string, and a null value becomes
				// "null" through String.valueOf.
				String key = quantized.stream().map(q -> String.valueOf(results.getValue(q))).collect(Collectors.joining("|"));
				rows.put(key, summarized.stream().map(results::getValue).collect(Collectors.toList()));
			}
		} finally {
			// dispose runs in finally, so the results are released even when reading a row throws.
			results.dispose();
		}
		return rows;
	}

	private static double total(XSQLAggregatedDataSource source, XQualifierTerm qualifier) {
		SummarizedField sum = new SummarizedField(field(source, "QTY"), summarizer(field(source, "QTY"), AggregationFunction.SUM));
		// With no quantized fields, the one result row sits under the key "". A null SUM, which
		// SQL gives when no row matches, counts as 0.
		Object value = query(source, List.of(), List.of(sum), qualifier).get("").get(0);
		return value == null ? 0 : ((Number) value).doubleValue();
	}

	private static XComparatorQualifierTerm term(IAggregationField field, Comparator comparator, Object... values) {
		XComparatorQualifierTerm term = (XComparatorQualifierTerm) new QualifierTermFactory().createFieldComparatorTerm(field);
		term.setComparator(AggregationQualifierComparators.map(comparator));
		// Each value becomes one Value expression: BETWEEN takes two, IN a list, and IS NULL none.
		term.replaceRHS(Arrays.stream(values).map(XQualifierExpression.Value.cFactory::create).collect(Collectors.toList()));
		return term;
	}

	@Test
	void tableFieldsAndTypes() {
		XSQLAggregatedDataSource source = sales();
		Map<String, DataType> types = new HashMap<>();
		source.getTable().getAvailableFields().forEach(f -> types.put(f.getName(), f.getType()));
		// INT maps to Integer, VARCHAR to String, DECIMAL to Double, DATE to Date and TIMESTAMP to
		// DateTime.
		assertEquals(Map.of("ID", DataType.Integer, "REGION_ID", DataType.Integer, "PRODUCT", DataType.String, "QTY", DataType.Integer,
				"PRICE", DataType.Double, "SOLD_ON", DataType.Date, "SOLD_AT", DataType.DateTime), types);
		assertTrue(((SQLField) field(source, "ID")).isPrimaryKey());
		// The row field lists the primary keys 1 to 5, since the limit of 100 is above the row
		// count.
		assertEquals(List.of(1, 2, 3, 4, 5), source.getTable().getRowField().getUniqueValues(new SQLRowField.Quantizer(), null, 100).getValues());
	}

	@Test
	void queryQuantizedAndSummarizedFields() {
		XSQLAggregatedDataSource source = sales();
		IAggregationField product = field(source, "PRODUCT");
		IAggregationField qty = field(source, "QTY");
		IAggregationField price = field(source, "PRICE");
		QuantizedField byProduct = new QuantizedField(product, product.getDefaultQuantizer().create());
		SummarizedField sum = new SummarizedField(qty, summarizer(qty, AggregationFunction.SUM));
		SummarizedField count = new SummarizedField(qty, summarizer(qty, AggregationFunction.COUNT));
		SummarizedField weighted = new SummarizedField(price, new SQLWeightedAverageSummarizer(qty));
		SummarizedField weightedById = new SummarizedField(qty, new SQLWeightedAverageSummarizer(field(source, "ID"))); // integers only
		Map<String, List<Object>> rows = query(source, List.of(byProduct), List.of(sum, count, weighted, weightedById), null);
		// For Apple, SUM is 10 + 20 = 30 and COUNT is 2. The price weighted by QTY is (15 + 25) /
		// 30.
		assertEquals(List.of(30.0, 2.0), rows.get("Apple").subList(0, 2));
		assertEquals((1.5 * 10 + 1.25 * 20) / 30, (Double) rows.get("Apple").get(2), 1e-9);
		assertEquals((2.0 * 5 + 2.5 * 3) / 8, (Double) rows.get("Pear").get(2), 1e-9);
		// QTY weighted by ID for Apple uses rows 1 and 3: (10 * 1 + 20 * 3) / 4 = 17.5.
		assertEquals((10 * 1 + 20 * 3) / 4.0, ((Number) rows.get("Apple").get(3)).doubleValue(), 1e-9);
		// Plum has one row, so its SUM 7, COUNT 1, weighted price 3.0 and QTY weighted by ID 7.0
		// all come from that row.
		assertEquals(List.of(7.0, 1.0, 3.0, 7.0), rows.get("Plum"));

		// bins of 10 by quantity, crossed with the month and year of the sale date
		IQuantizer bins = new SQLBinQuantizer(0, 10);
		// The line below labels year * 13 + 2 as the year followed by -2, so the keys 26313, 26314
		// and 26315 are the first three months of the sales' year.
		IQuantizer yearMonth = SQLDateTimeFieldQuantizerFactory.cDateFieldFactory.create("{0}-{1}", List.of(DateTimeField.Year, DateTimeField.Month), true);
		rows = query(source, List.of(new QuantizedField(qty, bins), new QuantizedField(field(source, "SOLD_ON"), yearMonth)), List.of(sum), null);
		assertEquals("2024-2", new QuantizedField(field(source, "SOLD_ON"), yearMonth).getValueLabel(2024 * 13 + 2));
		// QTY 10 falls in bin 1 and 20 in bin 2, while 5, 7 and 3 fall in bin 0. Bin 0 in month 2
		// holds Pear 5 + 3 = 8 and in month 3 Plum 7. Month 1 has Apple 10 and Apple 20 in bins 1
		// and 2.
		assertEquals(Map.of("0|26314", List.of(8.0), "0|26315", List.of(7.0), "1|26313", List.of(10.0), "2|26313", List.of(20.0)), rows);

		// a date field's default quantizer offers date parts only
		IDateFieldQuantizer byDate = (IDateFieldQuantizer) field(source, "SOLD_ON").getDefaultQuantizer().create();
		// No time fields, such as hours, are offered for a DATE column.
		assertTrue(byDate.getAvailableDateFields(field(source, "SOLD_ON")).stream().noneMatch(DateTimeField::isTimeField));
	}

	@Test
	void groupedValues() {
		XSQLAggregatedDataSource source = sales();
		IAggregationField product = field(source, "PRODUCT");
		// The grouped values are compared as sets, so their order is not checked, and the limit of
		// 10 exceeds the three products.
		assertEquals(Set.of("Apple", "Pear", "Plum"), Set.copyOf(source.getGroupedValues(new QuantizedField(product, product.getDefaultQuantizer().create()), null, null, null, 10).getValues()));
		IQuantizer hours = SQLDateTimeFieldQuantizerFactory.cDateTimeFieldFactory.create("{0}", List.of(DateTimeField.Hour), false);
		QuantizedField byHour = new QuantizedField(field(source, "SOLD_AT"), hours);
		// The three morning sales all give hour 9, and the others give 14 and 18.
		assertEquals(Set.of(9, 14, 18), Set.copyOf(source.getGroupedValues(byHour, null, null, null, 10).getValues()));
		assertEquals("14", byHour.getValueLabel(14));

		// primary keys labelled by another field of their table
		XSQLAggregatedDataSource regions = factory().create("Regions", new ConnectionInfo(URL), null, "PUBLIC", "REGION");
		IAggregationField id = field(regions, "ID");
		assertTrue(id.getAvailableQuantizers().contains(PrimaryKeySQLLabelQuantizer.FACTORY));
		QuantizedField labelled = new QuantizedField(id, new PrimaryKeySQLLabelQuantizer(field(regions, "NAME")));
		// Each REGION key is labelled with its NAME, in the form key (name).
		assertEquals(Set.of("1 (North)", "2 (South)"), regions.getGroupedValues(labelled, null, null, null, 10).getValues().stream().map(String::valueOf).collect(Collectors.toSet()));

		// A limit of 2 against three distinct products throws, rather than cutting the list short.
		assertThrows(AggregatorTooManyRowsException.class,
				() -> source.getGroupedValues(new QuantizedField(product, product.getDefaultQuantizer().create()), null, null, null, 2));
	}

	@Test
	void joinedTablesAndViews() throws Exception {
		XSQLAggregatedDataSource source = factory().create("Sales", new ConnectionInfo(URL), null, "PUBLIC", "SALE");
		// Auto discovery finds REGION through the REGION_ID foreign key that start() declared.
		source.setAutoDiscoverJoins(true);
		XSQLAggregationJoinTable join = source.getTable().getJoinedTables().get(0);
		assertEquals("REGION", join.getName());
		assertEquals(XSQLAggregationJoinTable.Relationship.ChildIsPrimary, join.getRelationship());
		IAggregationField name = join.getField("NAME");
		IAggregationField qty = field(source, "QTY");
		SummarizedField sum = new SummarizedField(qty, summarizer(qty, AggregationFunction.SUM));
		// North gives 10 + 5 = 15 and South 20 + 7 = 27. Row 5, which has no region, still counts:
		// its 3 appears under the key "null".
		assertEquals(Map.of("North", List.of(15.0), "South", List.of(27.0), "null", List.of(3.0)),
				query(source, List.of(new QuantizedField(name, name.getDefaultQuantizer().create())), List.of(sum), null));

		// a calculated field and a custom SQL view
		IAggregationField doubled = source.getTable().addCalculatedField("DOUBLED", "QTY * 2");
		// DOUBLED sums to 2 * 45 = 90 over all five rows.
		assertEquals(List.of(90.0), query(source, List.of(), List.of(new SummarizedField(doubled, summarizer(doubled, AggregationFunction.SUM))), null).get(""));
		XSQLAggregatedDataSource view = factory().createWithView("Revenue", new ConnectionInfo(URL), "SELECT PRODUCT, QTY * PRICE AS REVENUE FROM SALE");
		IAggregationField revenue = field(view, "REVENUE");
		assertEquals(DataType.Double, revenue.getType());
		IAggregationField product = field(view, "PRODUCT");
		// REVENUE per product: Apple 10 * 1.50 + 20 * 1.25 = 40, Pear 5 * 2.00 + 3 * 2.50 = 17.5,
		// Plum 7 * 3.00 = 21. The view's product of INT and DECIMAL is typed as Double.
		assertEquals(Map.of("Apple", List.of(40.0), "Pear", List.of(17.5), "Plum", List.of(21.0)), query(view,
				List.of(new QuantizedField(product, product.getDefaultQuantizer().create())), List.of(new SummarizedField(revenue, summarizer(revenue, AggregationFunction.SUM))), null));
	}

	@Test
	void qualifiers() {
		XSQLAggregatedDataSource source = sales();
		IAggregationField product = field(source, "PRODUCT");
		IAggregationField qty = field(source, "QTY");
		IAggregationField region = field(source, "REGION_ID");
		Map<Comparator, XQualifierTerm> terms = new EnumMap<>(Comparator.class);
		terms.put(Comparator.EqualTo, term(product, Comparator.EqualTo, "Apple"));
		terms.put(Comparator.NotEqualTo, term(product, Comparator.NotEqualTo, "Apple"));
		terms.put(Comparator.LessThan, term(qty, Comparator.LessThan, 7));
		terms.put(Comparator.LessThanOrEqualTo, term(qty, Comparator.LessThanOrEqualTo, 7));
		terms.put(Comparator.GreaterThan, term(qty, Comparator.GreaterThan, 10));
		terms.put(Comparator.GreaterThanOrEqualTo, term(qty, Comparator.GreaterThanOrEqualTo, 10));
		terms.put(Comparator.Like, term(product, Comparator.Like, "P%"));
		terms.put(Comparator.NotLike, term(product, Comparator.NotLike, "P%"));
		terms.put(Comparator.Between, term(qty, Comparator.Between, 5, 10));
		terms.put(Comparator.NotBetween, term(qty, Comparator.NotBetween, 5, 10));
		terms.put(Comparator.IsNull, term(region, Comparator.IsNull));
		terms.put(Comparator.IsNotNull, term(region, Comparator.IsNotNull));
		terms.put(Comparator.In, term(product, Comparator.In, "Pear", "Plum"));
		terms.put(Comparator.NotIn, term(product, Comparator.NotIn, "Pear", "Plum"));
		Map<Comparator, Double> totals = new EnumMap<>(Comparator.class);
		terms.forEach((c, t) -> totals.put(c, total(source, t)));
		// Worked from QTY 10, 5, 20, 7 and 3: below 7 gives 5 + 3 = 8. BETWEEN 5 and 10 includes
		// both ends, giving 10 + 5 + 7 = 22, and NOT BETWEEN leaves 20 + 3 = 23. IS NULL on
		// REGION_ID matches row 5 only, giving 3.
		assertEquals(Map.ofEntries(Map.entry(Comparator.EqualTo, 30.0), Map.entry(Comparator.NotEqualTo, 15.0), Map.entry(Comparator.LessThan, 8.0),
				Map.entry(Comparator.LessThanOrEqualTo, 15.0), Map.entry(Comparator.GreaterThan, 20.0), Map.entry(Comparator.GreaterThanOrEqualTo, 30.0),
				Map.entry(Comparator.Like, 15.0), Map.entry(Comparator.NotLike, 30.0), Map.entry(Comparator.Between, 22.0), Map.entry(Comparator.NotBetween, 23.0),
				Map.entry(Comparator.IsNull, 3.0), Map.entry(Comparator.IsNotNull, 42.0), Map.entry(Comparator.In, 15.0), Map.entry(Comparator.NotIn, 30.0)), totals);

		// and, or, not and a term of raw SQL
		QualifierTermFactory factory = new QualifierTermFactory();
		XQualifierTerm apple = term(product, Comparator.EqualTo, "Apple");
		XQualifierTerm big = term(qty, Comparator.GreaterThan, 12);
		// Apple AND QTY > 12 keeps only the 20. OR adds nothing beyond Apple's 30, because 20 is
		// itself an Apple row.
		assertEquals(20.0, total(source, (XQualifierTerm) factory.createLogicalTerm(apple, LogicalOperator.AND, big)));
		assertEquals(30.0, total(source, (XQualifierTerm) factory.createLogicalTerm(apple, LogicalOperator.OR, big)));
		// The grouping term made with true wraps apple and yields 15, the total of the non-Apple
		// rows.
		XGroupingTerm not = (XGroupingTerm) factory.createGroupingTerm(true);
		((GroupingQualifierTerm) not).setGroupedTerm(apple);
		assertEquals(15.0, total(source, not));
		// The raw SQL condition keeps QTY 10 and 7, giving 17.
		assertEquals(17.0, total(source, factory.createSQLQualifierTerm("QTY BETWEEN 6 AND 10")));
	}

	@Test
	void maxRowsAndConnectionErrors() {
		// The last two arguments enable a row limit of 2. The sum is then 15 = 10 + 5, the QTY of
		// IDs 1 and 2, so the limit applies to the rows read, not to the single result row.
		XSQLAggregatedDataSource limited = factory().create("Sales", new ConnectionInfo(URL), null, "PUBLIC", "SALE", true, 2);
		assertTrue(limited.isMaxRowsEnabled());
		assertEquals(15.0, total(limited, null));

		XSQLAggregatedDataSource noDriver = factory().create("Sales", new ConnectionInfo("jdbc:nosuchdb:sales"), null, null, "SALE");
		// The failure shows when the fields are first read, not when the source is created. No
		// driver accepts the nosuchdb URL.
		assertThrows(AggregatorConnectionException.class, () -> noDriver.getTable().getAvailableFields());
		// IFEXISTS=TRUE makes H2 refuse to create the absent database, so connecting fails.
		XSQLAggregatedDataSource missing = factory().create("Sales", new ConnectionInfo("jdbc:h2:mem:absent;IFEXISTS=TRUE"), null, null, "SALE");
		assertThrows(AggregatorConnectionException.class, () -> missing.getTable().getAvailableFields());
	}

	@Test
	void dialects() {
		// The dialect follows the JDBC URL: H2 for this source, MySQLDialect for a MariaDB URL and
		// GenericSQL92Dialect for an unknown one.
		assertInstanceOf(H2Dialect.class, ((SQLAggregatedDataSource) sales()).getDialect());
		assertInstanceOf(PostgreSQLDialect.class, DialectRegistry.cInstance.getDialect("jdbc:postgresql://localhost/sales"));
		assertInstanceOf(MySQLDialect.class, DialectRegistry.cInstance.getDialect("jdbc:mariadb://localhost/sales"));
		assertInstanceOf(GenericSQL92Dialect.class, DialectRegistry.cInstance.getDialect("jdbc:nosuchdb:sales"));

		// the SQL each dialect writes for a qualifier, a date part and a row limit
		XSQLAggregatedDataSource source = sales();
		IAggregationField soldOn = field(source, "SOLD_ON");
		XComparatorQualifierTerm january = term(soldOn, Comparator.Between, java.sql.Date.valueOf("2024-01-01"), java.sql.Date.valueOf("2024-01-31"));
		// Two SOLD_ON values fall in the first month, Apple's rows with 10 and 20, giving 30.
		assertEquals(30.0, total(source, january));
		// The map gives the table the alias t0, which the generated SQL uses to qualify the
		// column.
		Map<SQLAggregationTable, String> aliases = Map.of((SQLAggregationTable) source.getTable(), "t0");
		// H2 writes plain string date literals, while Oracle writes JDBC {ts ...} escapes.
		assertEquals(List.of("t0.\"SOLD_ON\" BETWEEN '2024-01-01' AND '2024-01-31'", "t0.\"SOLD_ON\" BETWEEN {ts '2024-01-01'} AND {ts '2024-01-31'}"),
				List.of(new H2Dialect().getQualifierString(january, aliases),
				new OracleDialect().getQualifierString(january, aliases)));
		assertEquals(List.of("extract(month from d)", "month(d)", "datepart(month, d)"), List.of(new H2Dialect().generateDatePartSQL(DateTimeField.Month, "d"),
				new MySQLDialect().generateDatePartSQL(DateTimeField.Month, "d"), new SQLServerDialect().generateDatePartSQL(DateTimeField.Month, "d")));
		// The generic SQL-92 dialect has no day-of-week part, so it throws.
		assertThrows(IllegalArgumentException.class, () -> new GenericSQL92Dialect().generateDatePartSQL(DateTimeField.DayOfWeek, "d"));
		// With true, each query is DISTINCT: H2 appends LIMIT, Oracle appends FETCH FIRST, and SQL
		// Server puts TOP after DISTINCT.
		assertEquals(List.of("SELECT DISTINCT X FROM T LIMIT 5", "SELECT DISTINCT X FROM T FETCH FIRST 5 ROWS ONLY", "SELECT DISTINCT TOP (5) X FROM T"),
				List.of(new H2Dialect().generateLimitQuery("X FROM T", 5, true), new OracleDialect().generateLimitQuery("X FROM T", 5, true),
						new SQLServerDialect().generateLimitQuery("X FROM T", 5, true)));
	}
}
