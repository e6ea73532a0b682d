/*
 * Plugin lifecycle hook that, on start, registers five shared renderer instances with the grid's
 * cell renderer extension manager and, on stop, unregisters those same instances before the base
 * stop runs. The renderers live in static fields, so every Plugin object registers and removes
 * identical objects. getDataItemSummarizerRenderer hands out the registered summarizer renderer
 * itself rather than a new one.
 */
package com.sytalin.aggregation.render.internal;

import com.sytalin.aggregation.render.internal.renderers.DataItemSummarizerRenderer;
import com.sytalin.aggregation.render.internal.renderers.DataItemTipRenderer;
import com.sytalin.aggregation.render.internal.renderers.ImportCategoryRenderer;
import com.sytalin.aggregation.render.internal.renderers.QuantizedGroupRenderer;
import com.sytalin.aggregation.render.internal.renderers.QuantizedItemRenderer;
import com.sytalin.render.api.grid.CellRendererExtensionManager;
import com.sytalin.render.api.grid.CellRendererExtensionManager.RendererType;
import com.subx.framework.IPlugin;

public class Plugin extends IPlugin.Adapter {

	private static final DataItemSummarizerRenderer summarizerRenderer = new DataItemSummarizerRenderer();
	private static final ImportCategoryRenderer categoryRenderer = new ImportCategoryRenderer();
	private static final QuantizedGroupRenderer groupRenderer = new QuantizedGroupRenderer();
	private static final QuantizedItemRenderer itemRenderer = new QuantizedItemRenderer();
	private static final DataItemTipRenderer tipRenderer = new DataItemTipRenderer();

	@Override
	public void start() throws Exception {
		super.start();
		// Each renderer is tied to one renderer type with a number (20, 25 or 30); three different
		// renderers share the HEADER type.
		CellRendererExtensionManager.instance().registerRenderer(categoryRenderer, 20, RendererType.CATEGORY);
		CellRendererExtensionManager.instance().registerRenderer(summarizerRenderer, 25, RendererType.ITEM_DESCRIPTOR);
		CellRendererExtensionManager.instance().registerRenderer(tipRenderer, 25, RendererType.HEADER);
		CellRendererExtensionManager.instance().registerRenderer(groupRenderer, 25, RendererType.HEADER);
		CellRendererExtensionManager.instance().registerRenderer(itemRenderer, 30, RendererType.HEADER);
	}

	@Override
	public void stop() throws Exception {
		// Unregistering uses the same object references passed to registerRenderer; super.stop
		// runs last, mirroring start, where super.start runs first.
		CellRendererExtensionManager.instance().unregisterRenderer(summarizerRenderer);
		CellRendererExtensionManager.instance().unregisterRenderer(categoryRenderer);
		CellRendererExtensionManager.instance().unregisterRenderer(tipRenderer);
		CellRendererExtensionManager.instance().unregisterRenderer(groupRenderer);
		CellRendererExtensionManager.instance().unregisterRenderer(itemRenderer);
		super.stop();
	}

	public static DataItemSummarizerRenderer getDataItemSummarizerRenderer() {
		return summarizerRenderer;
	}


	@Override
	public String getId() {
		return "com.sytalin.aggregation.render";
	}

}
