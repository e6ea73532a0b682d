/*
 * Builds a column-store aggregated data source from a comma-delimited text file keyed by id and
 * checks its fields, its on-disk cache and its queries. start writes the text into a temporary
 * folder that also serves as the user configuration, under which the store keeps each cached table
 * in a DATA_ directory, and creates the one shared source the tests query. The helpers wrap field
 * lookup, row counting, quantizer labels and the building of comparator, formula and logical
 * qualifier terms, all on that shared source. The tests cover field types, caching and refresh,
 * grouped queries, the statistics summarizers, quantizers and qualifier selection.
 */
package com.sytalin.aggregation.core.internal.columnstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.subx.framework.Framework;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.qualifier.BasicQualifierComparators;
import com.subx.general.data.core.api.qualifier.LogicalOperator;
import com.subx.general.data.core.api.qualifier.QualifierComparator;
import com.subx.general.data.core.iapi.text.DelimitedText2DDataSource;
import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.IQueryResults;
import com.sytalin.aggregation.core.api.PrimaryKey;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.ResultField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.XTwoDimensionalDataAggregatedDataSource;
import com.sytalin.aggregation.core.api.qualifier.AggregationQualifierComparators;
import com.sytalin.aggregation.core.api.qualifier.XQualifierExpression;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.internal.columnstore.quantizer.AllValues;
import com.sytalin.aggregation.core.internal.columnstore.quantizer.BinQuantizer;
import com.sytalin.aggregation.core.internal.columnstore.quantizer.DateFieldQuantizer;
import com.sytalin.aggregation.core.internal.columnstore.quantizer.DateTimeFieldQuantizer;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.*;
import com.sytalin.aggregation.core.internal.qualifier.ComparatorQualifierTerm;
import com.sytalin.aggregation.core.internal.qualifier.GroupingQualifierTerm;
import com.sytalin.aggregation.core.internal.qualifier.LogicalQualifierTerm;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAggregationMatrix;
import com.sytalin.aggregation.core.internal.matrix.AggregationMatrixTest;
import com.sytalin.core.internal.ModelDocumentApplication;
import com.sytalin.engine.api.QExpression;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;
import com.sytalin.engine.iapi.QInternalModel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The column-store data source built from a delimited text source and cached on disk, and its queries. */
class ColumnStoreAggregatedDataSourceTest {
	/**
	 * Row 4 has no amount, so amount summaries see four values, 10, 20, 30 and 40 from rows 1, 2,
	 * 3 and 5, and pairwise statistics use only those rows' qty values 2, 4, 6 and 10.
	 */
	private static final String ROWS = "id,region,product,amount,qty,day,stamp\n"
			+ "1,East,Apple,10.0,2,2024-01-15,2024-01-15 09:30:00\n"
			+ "2,East,Pear,20.0,4,2024-02-10,2024-02-10 14:00:00\n"
			+ "3,West,Apple,30.0,6,2024-01-20,2024-01-20 09:45:00\n"
			+ "4,West,Pear,,8,2024-02-05,2024-02-05 18:00:00\n"
			+ "5,North,Apple,40.0,10,2024-03-01,2024-03-01 09:00:00\n";

	private static Path folder;
	private static ColumnStoreAggregatedDataSource source;

	@BeforeAll
	static void start() throws Exception {
		folder = Files.createTempDirectory("colstore");
		System.setProperty("subx.configuration.user", folder.resolve("config").toString());
		new ModelDocumentApplication().install();
		Framework.start();
		source = create(write("sales.csv", ROWS));
	}

	@AfterAll
	static void stop() throws Exception {
		Framework.stop();
		System.clearProperty("subx.configuration.user");
	}

	private static File write(String name, String text) throws Exception {
		return Files.writeString(folder.resolve(name), text).toFile();
	}

	private static ColumnStoreAggregatedDataSource create(File file) {
		// The text source splits on commas and takes id as its key column.
		return (ColumnStoreAggregatedDataSource) XTwoDimensionalDataAggregatedDataSource.cFactory.create(new DelimitedText2DDataSource(file, ",", "id"));
	}

	private static IAggregationField field(String name) {
		return source.getField(name);
	}

	private static int rowCount(ColumnStoreAggregatedDataSource s) {
		// Grouping on the table's row field with the row quantizer yields one group per row, so
		// the number of groups is the row count; 100 caps the groups and lies above any row count
		// here.
		return s.getGroupedValues(new QuantizedField(s.getTable().getRowField(), new ColumnStoreRowField.Quantizer()), null, null, null, 100).size();
	}

	/** Values of the primary field mapped to the quantizer's labels, in the values' order. */
	private static Map<Object, String> labels(IAggregationField field, IQuantizer quantizer, XQualifierTerm qualifier) {
		// A LinkedHashMap keeps the order getUniqueValues returns, one entry per value; callers
		// sort the labels because that order is not what they assert.
		Map<Object, String> labels = new LinkedHashMap<>();
		for (Object value : field.getUniqueValues(quantizer, qualifier, 100).getValues())
			labels.put(value, quantizer.getQuantizedValueLabel(field, value));
		return labels;
	}

	private static ComparatorQualifierTerm term(String field, QualifierComparator comparator, Object... arguments) {
		// The field is looked up on the shared source, so terms can only name its columns.
		ComparatorQualifierTerm term = new ComparatorQualifierTerm(field(field));
		term.setComparator(comparator);
		List<XQualifierExpression> values = new ArrayList<>();
		// Arguments that are already expressions, such as formula results, are used as they are
		// and plain values are wrapped as Value expressions, so BETWEEN gets two, IN any number
		// and IS_NULL none.
		for (Object argument : arguments)
			values.add(argument instanceof XQualifierExpression ? (XQualifierExpression) argument : XQualifierExpression.Value.cFactory.create(argument));
		term.replaceRHS(values);
		return term;
	}

	/** A formula qualifier expression, parsed as the host parses it on the model's dummy table. */
	private static XQualifierExpression formula(String text, DataType type, boolean desiresList) {
		// Each call creates a new model only to parse the text on its dummy table; desiresList is
		// true only where the tests pass a list to IN.
		QExpression expression = ((QInternalModel) QModel.cFactory.create()).getDummyTable().parseExpression(text);
		return XQualifierExpression.QFormulaExpression.cFactory.create(expression, type, desiresList);
	}

	private static LogicalQualifierTerm logical(LogicalOperator operator, XQualifierTerm... terms) {
		// Every added term is joined under the one operator, in the order given.
		LogicalQualifierTerm logical = new LogicalQualifierTerm();
		logical.setOperator(operator);
		for (XQualifierTerm term : terms)
			logical.addTerm(term);
		return logical;
	}

	@Test
	void storesTheTextSourceOnceAndOpensItFromTheCache() throws Exception {
		// Types are inferred from the text: decimals give Double, whole numbers Integer, and the
		// two date columns Date and DateTime.
		assertEquals(List.of("id:Integer", "region:String", "product:String", "amount:Double", "qty:Integer", "day:Date", "stamp:DateTime"),
				source.getAvailableFields().stream().map(f -> f.getName() + ":" + f.getType()).toList());
		assertTrue(field("id").isPrimaryKey());
		File store = folder.resolve("config/com.sytalin.aggregation.core/store").toFile();
		File[] tables = store.listFiles(f -> f.getName().startsWith("DATA_"));
		// Building the source stored the text once, as a single DATA_ table directory under the
		// store folder of the configuration.
		assertEquals(1, tables.length);
		assertEquals(5, rowCount(source));
		// a later session reads the stored map back and finds the same table
		assertEquals(tables[0], new ColumnStoreFileCache(store).getTableDirectory(source.getSourceConfiguration()));

		// the text changes: an equal configuration still opens the stored table, until refreshed
		File file = new File((String) source.getSourceConfiguration().get("path"));
		// The path comes from the source configuration; a sixth row is appended to the same file.
		Files.writeString(file.toPath(), ROWS + "6,South,Plum,50.0,1,2024-04-01,2024-04-01 08:00:00\n");
		// Moves the modification time 5 seconds ahead; even so, a source with an equal
		// configuration opens the cached five-row table and adds no second DATA_ directory.
		file.setLastModified(file.lastModified() + 5000);
		ColumnStoreAggregatedDataSource again = create(file);
		assertEquals(5, rowCount(again));
		assertEquals(1, store.listFiles(f -> f.getName().startsWith("DATA_")).length);
		// Only refresh rereads the text and picks up the sixth row.
		again.refresh();
		assertEquals(6, rowCount(again));
		// Puts the five-row text back on disk.
		Files.writeString(file.toPath(), ROWS);
	}

	@Test
	void queriesGroupsWithSummariesAndAQualifier() {
		QuantizedField region = new QuantizedField(field("region"), new AllValues());
		SummarizedField sum = new SummarizedField(field("amount"), new ColumnSum());
		SummarizedField count = new SummarizedField(field("qty"), new ColumnCount());
		// NOT LIKE Pe% drops the Pear rows 2 and 4, leaving one row per region: East 10, West 30,
		// North 40, each with a qty count of 1.
		IQueryResults<ResultField> results = source.query(List.of(region), List.of(sum, count),
				term("product", AggregationQualifierComparators.NOT_LIKE, "Pe%"));
		// A TreeMap equals Map.of by its entries, so the order in which rows arrive does not
		// matter.
		Map<Object, List<Object>> rows = new TreeMap<>();
		while (results.nextRow())
			rows.put(results.getValue(region), List.of(results.getValue(sum), results.getValue(count)));
		assertEquals(Map.of("East", List.of(10.0, 1), "West", List.of(30.0, 1), "North", List.of(40.0, 1)), rows);
	}

	@Test
	void summarizersComputeTheStatisticsOfPresentValues() {
		IAggregationField y = field("amount"), x = field("qty");
		Map<ISummarizer, Object> expected = new LinkedHashMap<>();
		// Worked values: the four amounts have mean 25 and squared deviations 225 + 25 + 25 + 225
		// = 500, giving 500 / 3 for the sample variance and 125 for the population one.
		expected.put(new ColumnSum(), 100.0);
		expected.put(new ColumnAverage(), 25.0);
		expected.put(new ColumnCount(), 4);
		expected.put(new ColumnMin(), 10.0);
		expected.put(new ColumnMax(), 40.0);
		expected.put(new ColumnFirst(), 10.0);
		expected.put(new ColumnLast(), 40.0);
		expected.put(new ColumnVariance(), 500.0 / 3);
		expected.put(new ColumnVariancePopulation(), 125.0);
		expected.put(new ColumnStandardDeviation(), Math.sqrt(500.0 / 3));
		expected.put(new ColumnStandardDeviationPopulation(), Math.sqrt(125.0));
		// Weighted by qty: (10·2 + 20·4 + 30·6 + 40·10) / (2 + 4 + 6 + 10) = 680 / 22.
		expected.put(new ColumnWeightedAverage(x), 680.0 / 22);
		// With qty as x, the mean is 5.5, Sxx = 12.25 + 2.25 + 0.25 + 20.25 = 35 and Sxy = 52.5 +
		// 7.5 + 2.5 + 67.5 = 130, from which covariance, correlation, slope and intercept follow.
		expected.put(new ColumnCovariance(x), 130.0 / 3);
		expected.put(new ColumnCovariancePopulation(x), 32.5);
		expected.put(new ColumnCorrelation(x), 130 / Math.sqrt(35 * 500));
		expected.put(new ColumnPairCount(x), 4);
		expected.put(new ColumnSumProducts(x), 130.0);
		expected.put(new ColumnSumSquaresDependent(x), 500.0);
		expected.put(new ColumnSumSquaresIndependent(x), 35.0);
		expected.put(new ColumnAverageDependent(x), 25.0);
		expected.put(new ColumnAverageIndependent(x), 5.5);
		expected.put(new ColumnSlope(x), 130.0 / 35);
		expected.put(new ColumnIntercept(x), 25 - 130.0 / 35 * 5.5);
		// The LinkedHashMap keeps the put order, so indexes into fields follow it: 0 is the sum, 7
		// the sample variance, 12 the sample covariance and 21 the slope.
		List<SummarizedField> fields = expected.keySet().stream().map(s -> new SummarizedField(y, s)).toList();
		IQueryResults<ResultField> results = source.query(List.of(), fields, null);
		assertTrue(results.nextRow());
		for (SummarizedField f : fields) {
			Object value = results.getValue(f), wanted = expected.get(f.getSummarizer());
			// Double results are compared within 1e-9 as they come from floating arithmetic; the
			// counts are compared exactly as Integer values.
			if (wanted instanceof Double)
				assertEquals((Double) wanted, ((Number) value).doubleValue(), 1e-9, f.getSummarizer().getClass().getSimpleName());
			else
				assertEquals(wanted, value, f.getSummarizer().getClass().getSimpleName());
		}

		// with fewer than two pairs the sample statistics have no value
		results = source.query(List.of(), fields, term("id", BasicQualifierComparators.EQUALS, 5));
		// Only row 5 qualifies: the sum is its amount 40, while the sample variance, sample
		// covariance and slope have no value, as n - 1 and Sxx are both 0 for one pair.
		assertTrue(results.nextRow());
		assertEquals(40.0, results.getValue(fields.get(0)));
		assertNull(results.getValue(fields.get(7)));
		assertNull(results.getValue(fields.get(12)));
		assertNull(results.getValue(fields.get(21)));
	}

	@Test
	void quantizersGroupBinsAndDateParts() {
		// bins of width 15 from 0 become a linked matrix's items, labelled by their bounds
		QModel model = QModel.cFactory.create();
		QMatrix matrix = model.createMatrix();
		QInternalAggregationMatrix aggregation = (QInternalAggregationMatrix) matrix.getInterface(QAggregationMatrix.class);
		AggregationMatrixTest.inTransaction(() -> {
			aggregation.setDataSource(XAggregatedDataSourceManager.cFactory.getManager(model).addDataSource(source));
			// Bins of width 5 from 0 group qty 2 and 4 (amounts 10 + 20 = 30), qty 6 and 8 (30
			// plus the missing amount of row 4, still 30) and qty 10 (40), which gives the
			// asserted labels and cells.
			aggregation.setFieldOnCategory(matrix.getCategoryAt(0), new QuantizedField(field("qty"), new BinQuantizer(0, 5)));
			aggregation.createDataItemCategory(List.of(new SummarizedField(field("amount"), new ColumnSum())));
		});
		// The update runs in its own transaction, after the one that linked the matrix has
		// committed.
		AggregationMatrixTest.inTransaction(aggregation::update);
		assertEquals(List.of("0 - 4", "5 - 9", "10 - 14"), AggregationMatrixTest.names(matrix.getCategoryAt(0)));
		assertEquals(List.of("30", "30", "40"), AggregationMatrixTest.cells(matrix));

		// The labels are sorted before comparing, as the order of unique values is not asserted;
		// the five days fall into three year-month buckets.
		assertEquals(List.of("2024-01", "2024-02", "2024-03"), new ArrayList<>(labels(field("day"),
				new DateFieldQuantizer("{0}-{1}", List.of(DateTimeField.Year, DateTimeField.Month2d), null), null).values()).stream().sorted().toList());
		// The five days yield three distinct weekday short names.
		assertEquals(List.of("Fri", "Mon", "Sat"), labels(field("day"),
				new DateFieldQuantizer("{0}", List.of(DateTimeField.DayOfWeekShortName), null), null).values().stream().sorted().toList());
		// The stamps at 09:00, 09:30 and 09:45 share the hour label 09.
		assertEquals(List.of("09", "14", "18"), labels(field("stamp"),
				new DateTimeFieldQuantizer("{0}", List.of(DateTimeField.Hour2d), null), null).values().stream().sorted().toList());
		assertEquals(List.of("Fri", "Mon", "Sat"), labels(field("stamp"),
				new DateTimeFieldQuantizer("{0}", List.of(DateTimeField.DayOfWeekShortName), null), null).values().stream().sorted().toList());

		// the primary key's items are labelled with the product of their row
		Map<Object, Object> keys = new TreeMap<>();
		// With this quantizer each id comes back as a PrimaryKey whose label value is the product
		// of its row; the TreeMap orders them by id.
		for (Object key : field("id").getUniqueValues(new PrimaryKeyColumnLabelQuantizer(field("product")), null, 100).getValues())
			keys.put(((PrimaryKey) key).getValue(), ((PrimaryKey) key).getPrimaryKeyLabelValue());
		assertEquals(Map.of(1, "Apple", 2, "Pear", 3, "Apple", 4, "Pear", 5, "Apple"), keys);
	}

	@Test
	void qualifiersSelectRows() {
		Map<XQualifierTerm, List<Integer>> cases = new LinkedHashMap<>();
		// Worked selections: only row 4 lacks an amount; BETWEEN 15 and 35 keeps amounts 20 and 30
		// (ids 2, 3); LIKE P_a% matches Pear but not Plum, whose third letter is u; qty >= 6 keeps
		// 6, 8 and 10.
		cases.put(term("amount", AggregationQualifierComparators.IS_NULL), List.of(4));
		cases.put(term("amount", AggregationQualifierComparators.BETWEEN, 15.0, 35.0), List.of(2, 3));
		cases.put(term("region", AggregationQualifierComparators.IN, "East", "North"), List.of(1, 2, 5));
		cases.put(term("region", AggregationQualifierComparators.IN, formula("\"East\", \"North\"", DataType.String, true)), List.of(1, 2, 5));
		cases.put(term("qty", BasicQualifierComparators.LESS_THAN, formula("6", DataType.Integer, false)), List.of(1, 2));
		cases.put(term("product", AggregationQualifierComparators.LIKE, "P_a%"), List.of(2, 4));
		cases.put(term("qty", BasicQualifierComparators.GREATER_OR_EQUAL, 6), List.of(3, 4, 5));
		cases.put(term("day", BasicQualifierComparators.LESS_THAN, java.sql.Date.valueOf("2024-02-06")), List.of(1, 3, 4));
		// Region West gives ids 3 and 4, and qty below 3 gives id 1.
		cases.put(logical(LogicalOperator.OR, term("region", BasicQualifierComparators.EQUALS, "West"),
				term("qty", BasicQualifierComparators.LESS_THAN, 3)), List.of(1, 3, 4));
		// The inner AND holds for ids 3 and 5 (row 4 lacks an amount), and the grouping term built
		// with true yields the other ids 1, 2 and 4.
		GroupingQualifierTerm not = new GroupingQualifierTerm(true);
		not.setGroupedTerm(logical(LogicalOperator.AND, term("region", BasicQualifierComparators.NOT_EQUALS, "East"),
				term("amount", AggregationQualifierComparators.IS_NOT_NULL)));
		cases.put(not, List.of(1, 2, 4));
		// Each case lists the id values its qualifier leaves, sorted, and reports the term's short
		// string on failure.
		for (Map.Entry<XQualifierTerm, List<Integer>> c : cases.entrySet())
			assertEquals(c.getValue(), field("id").getUniqueValues(new AllValues(), c.getKey(), 100).getValues().stream().sorted().toList(),
					c.getKey().getShortString());
	}
}
