/*
 * Starts the plug-in framework inside a freshly installed host application and checks that the
 * three aggregation plug-ins start in a fixed order. It then checks that everything they declare
 * is registered in the shared static registries, context and extension managers. Those
 * registrations are read directly through their singletons. Stopping the framework in a finally
 * block must then empty the registries again, and that is checked after the try block.
 */
package com.sytalin.aggregation.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.subx.framework.Extension;
import com.subx.framework.Framework;
import com.subx.framework.IPlugin;
import com.subx.general.core.api.context.XGlobalContext;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.sql.XSQLBinQuantizer;
import com.sytalin.aggregation.core.iapi.matrix.IQuantizedFieldRendezvousHandler;
import com.sytalin.aggregation.core.internal.AggregatedDataSourceFactoryRegistry;
import com.sytalin.aggregation.core.internal.QuantizerFactoryRegistry;
import com.sytalin.aggregation.core.internal.SummarizerFactoryRegistry;
import com.sytalin.aggregation.core.internal.sql.dialect.DialectRegistry;
import com.sytalin.aggregation.core.internal.sql.dialect.H2Dialect;
import com.sytalin.aggregation.core.internal.sql.dialect.MySQLDialect;
import com.sytalin.aggregation.core.internal.sql.dialect.GenericSQL92Dialect;
import com.sytalin.aggregation.ui.internal.AggregatorSetupPanelRegistry;
import com.sytalin.aggregation.ui.internal.renderers.DataItemSummarizerEditor;
import com.sytalin.aggregation.ui.internal.QuantizedFieldRendezvousHelper;
import com.sytalin.aggregation.ui.internal.sql.BinQuantizerSetupPanel;
import com.sytalin.core.internal.ModelDocumentApplication;
import com.sytalin.render.api.grid.CellRendererExtensionManager;
import com.sytalin.render.api.grid.CellRendererExtensionManager.RendererType;
import com.sytalin.ui.api.grid.render.CellEditorExtensionManager;

/** The host's start: the three plug-ins start from their plugin.xml, register what they declare, and stop again. */
class StartTest {

	@Test
	void startRegistersAndStopUndoes() throws Exception {
		// The host is installed and a document opened before Framework.start, so the plug-ins
		// start against a running host with an open document.
		new ModelDocumentApplication().install().openNewDocument();
		// The returned list is in start order, and the next assertion depends on that order.
		List<IPlugin> started = Framework.start();
		try {
			// The ids are compared as an ordered list, so a change in start order fails here even
			// when the same three plug-ins start.
			assertEquals(List.of("com.sytalin.aggregation.core", "com.sytalin.aggregation.render", "com.sytalin.aggregation.ui"),
					started.stream().map(IPlugin::getId).toList());
			// the core's extensions: dialects by URL and every declared factory loads
			assertInstanceOf(H2Dialect.class, DialectRegistry.cInstance.getDialect("jdbc:h2:mem:start"));
			// A MariaDB URL is expected to resolve to the MySQL dialect.
			assertInstanceOf(MySQLDialect.class, DialectRegistry.cInstance.getDialect("jdbc:mariadb://localhost/db"));
			// Checks the exact class rather than an instance, so an unknown URL must fall back to
			// the generic dialect itself and not to a subclass of it.
			assertEquals(GenericSQL92Dialect.class, DialectRegistry.cInstance.getDialect("jdbc:unknown:x").getClass());
			// These counts are exact, so adding or removing a declared factory means updating the
			// numbers on this line and the next two.
			assertEquals(11, QuantizerFactoryRegistry.instance().getFactories().size());
			assertEquals(26, SummarizerFactoryRegistry.instance().getFactories().size());
			assertEquals(2, AggregatedDataSourceFactoryRegistry.instance().getFactories().size());
			// Checks that the factory registered under the bin quantizer's class name recognises
			// an instance made by XSQLBinQuantizer.cFactory.
			assertTrue(IQuantizer.cRegistry.getFactory("com.sytalin.aggregation.core.internal.sql.SQLBinQuantizer").created(XSQLBinQuantizer.cFactory.create()));
			// The expected label comes from the same message bundle, so editing that text does not
			// break the test.
			assertEquals(com.sytalin.aggregation.core.internal.columnstore.summarizer.Messages.getString("ColumnSum_FactoryLabel"),
					ISummarizer.cRegistry.getFactory("com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnSum").getLabel());
			// The SQL string field factory must report a produced type whose name equals its own
			// registry key.
			assertEquals("com.sytalin.aggregation.core.internal.sql.SQLStringField",
					IAggregationField.cRegistry.getFactory("com.sytalin.aggregation.core.internal.sql.SQLStringField").getProducedType().getName());
			assertEquals(com.sytalin.aggregation.core.internal.sql.Messages.getString("SQLAggregatedDataSource_FactoryLabel"),
					IAggregatedDataSource.cRegistry.getFactory("com.sytalin.aggregation.core.internal.sql.SQLAggregatedDataSource").getLabel());
			// render and ui: renderers, the summarizer editor, the rendezvous helper replacing the core's, setup panels
			assertEquals(3, CellRendererExtensionManager.instance().getRenderers(RendererType.HEADER).size());
			// The renderer counts are exact, like the factory counts above.
			assertEquals(2, CellRendererExtensionManager.instance().getRenderers(RendererType.CATEGORY).size());
			assertEquals(1, CellRendererExtensionManager.instance().getRenderers(RendererType.ITEM_DESCRIPTOR).size());
			assertInstanceOf(DataItemSummarizerEditor.class,
					CellEditorExtensionManager.instance().getEditors(CellEditorExtensionManager.EditorType.ITEM_DESCRIPTOR).get(0));
			// The ui plug-in's helper must be the object registered for this handler in the global
			// context.
			assertInstanceOf(QuantizedFieldRendezvousHelper.class, XGlobalContext.cInstance.getContextObject(IQuantizedFieldRendezvousHandler.class));
			assertInstanceOf(BinQuantizerSetupPanel.class,
					AggregatorSetupPanelRegistry.instance().getQuantizerSetupPanel(XSQLBinQuantizer.cFactory.create(), true));
			assertEquals(1, Extension.getExtensions("com.sytalin.aggregation.ui", "dataSourceBrowsers").length);
		} finally {
			// Stopping inside finally keeps a failed assertion from leaving registrations in the
			// static registries for other tests.
			Framework.stop();
		}
		// These checks run only if every earlier assertion passed, and they show that stopping
		// removed what starting registered.
		assertEquals(0, CellRendererExtensionManager.instance().getRenderers(RendererType.HEADER).size());
		assertEquals(0, CellRendererExtensionManager.instance().getRenderers(RendererType.CATEGORY).size());
		assertEquals(0, Extension.getExtensions("com.sytalin.aggregation.core", "sqlDialects").length);
	}
}
