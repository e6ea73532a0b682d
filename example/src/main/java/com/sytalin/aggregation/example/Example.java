/*
 * main runs a fixed sequence: it installs the application and starts the framework, opens a
 * document, creates the SALE table while one connection stays open, links a matrix and then either
 * prints it or shows the window. linkMatrix registers a data source with the model's manager and
 * configures a new matrix in three transactions, each after the last: data source and category
 * field, then the data item category, then the update. printFilledMatrix reads the categories and
 * every cell back. Each change to the aggregation matrix goes through inTransaction, which commits
 * even when the change throws.
 */
package com.sytalin.aggregation.example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import com.subx.framework.Framework;
import com.subx.framework.IPlugin;
import com.subx.general.core.api.transaction.ITransaction;
import com.subx.general.core.iapi.transaction.TransactionManager;
import com.subx.jdbc.core.api.ConnectionInfo;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.sql.XSQLAggregatedDataSource;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAggregationMatrix;
import com.sytalin.core.internal.ModelDocument;
import com.sytalin.core.internal.ModelDocumentApplication;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;

/**
 * Does the host's part: installs the document application, starts the plug-ins from their plugin.xml and opens a
 * model document; then fills a small H2 database, links a matrix of the model to it and prints the filled matrix.
 * Given the argument {@code ui}, it shows the document's window on the linked matrix instead of printing.
 */
public class Example {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the data
	 * source's own connections see the table created here.
	 */
	private static final String URL = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1";

	public static void main(String[] args) throws Exception {
		// Without the ui argument AWT runs headless, so the printing path needs no display.
		boolean ui = List.of(args).contains("ui");
		if (!ui)
			System.setProperty("java.awt.headless", "true");
		ModelDocumentApplication application = new ModelDocumentApplication().install();
		// Framework.start returns the started plug-ins, each printed by id.
		for (IPlugin plugin : Framework.start()) {
			System.out.println("started " + plugin.getId());
		}
		ModelDocument document = application.openNewDocument();
		System.out.println("opened a model document with " + document.getModel().getMatrices().size() + " matrices");
		try (Connection connection = DriverManager.getConnection(URL)) {
			try (Statement s = connection.createStatement()) {
				s.execute("CREATE TABLE SALE (ID INT PRIMARY KEY, PRODUCT VARCHAR(20), QTY INT)");
				s.execute("INSERT INTO SALE VALUES (1, 'Apple', 10), (2, 'Pear', 5), (3, 'Apple', 20), (4, 'Plum', 7), (5, 'Pear', 3)");
			}
			// Linked only after the table is filled, so the data source finds its rows.
			QMatrix matrix = linkMatrix(document.getModel());
			if (ui) {
				// The frame refresh runs on the Swing event thread; returning here skips
				// Framework.stop, leaving the plug-ins running behind the window.
				SwingUtilities.invokeAndWait(() -> document.getFrame().refresh());
				return;
			}
			printFilledMatrix(matrix);
		}
		Framework.stop();
	}

	private static QMatrix linkMatrix(QModel model) {
		IAggregatedDataSource source = XAggregatedDataSourceManager.cFactory.getManager(model)
				.addDataSource(XSQLAggregatedDataSource.cFactory.create("Sales", new ConnectionInfo(URL), null, "PUBLIC", "SALE"));
		IAggregationField product = source.getTable().getField("PRODUCT");
		IAggregationField quantity = source.getTable().getField("QTY");
		QMatrix matrix = model.createMatrix();
		// Cast to the internal interface, which offers the setters and the update used below.
		QInternalAggregationMatrix aggregation = (QInternalAggregationMatrix) matrix.getInterface(QAggregationMatrix.class);
		inTransaction(() -> {
			aggregation.setDataSource(source);
			// The matrix's first category is grouped by product values.
			aggregation.setFieldOnCategory(matrix.getCategoryAt(0), new QuantizedField(product, product.getDefaultQuantizer().create()));
		});
		// A separate transaction, run after the data source and category field are set.
		inTransaction(() -> aggregation.createDataItemCategory(
				List.of(new SummarizedField(quantity, quantity.getDefaultSummarizer().create()))));
		// update runs last, in its own transaction, to fill the cells from the source.
		inTransaction(aggregation::update);
		return matrix;
	}

	private static void printFilledMatrix(QMatrix matrix) {
		IAggregatedDataSource source = matrix.getInterface(QAggregationMatrix.class).getDataSource();
		System.out.println("matrix " + matrix.getName() + " linked to " + source.getLabel());
		for (QCategory category : matrix.getCategories()) {
			System.out.println("  " + category.getName() + ": "
					+ category.getItems().stream().map(QItem::getName).collect(Collectors.joining(", ")));
		}
		matrix.getFullRange().stream().forEach(cell -> {
			String items = matrix.getCategories().stream()
					.map(c -> c.getItemAt(cell.getDimensionValue(matrix.getAxisOf(c))).getName()).collect(Collectors.joining(" / "));
			System.out.println("  " + items + " = " + matrix.getCell(cell).getValue().getStringRepresentation());
		});
	}

	/** Runs the operation as the host runs a user's action: in a transaction whose end runs the work deferred to it. */
	private static void inTransaction(Runnable operation) {
		ITransaction transaction = TransactionManager.instance().begin();
		try {
			operation.run();
		} finally {
			// Commit is in finally, so the transaction ends even when the operation throws.
			TransactionManager.instance().commit(transaction);
		}
	}
}
