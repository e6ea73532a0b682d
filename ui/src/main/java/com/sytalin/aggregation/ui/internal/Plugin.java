/*
 * On start, the plug-in registers its parts with the application: a handler for aggregator
 * exceptions, an editor for data item summarizers, and a quantized field rendezvous helper in the
 * global context. It also replaces the render plug-in's summarizer renderer with a dropdown
 * renderer and adds a category renderer that washes out rows. stop unregisters the wash-out
 * renderer. The exception handler looks through a throwable's causes for the two aggregator
 * exception types and shows an error dialog for either.
 */
package com.sytalin.aggregation.ui.internal;

import com.sytalin.aggregation.core.api.AggregatorOperationFailedException;
import com.sytalin.aggregation.core.api.sql.AggregatorSQLException;
import com.sytalin.aggregation.core.iapi.matrix.IQuantizedFieldRendezvousHandler;
import com.sytalin.aggregation.ui.internal.renderers.DataItemDropdownSummarizerRenderer;
import com.sytalin.aggregation.ui.internal.renderers.DataItemSummarizerEditor;
import com.sytalin.render.api.grid.CellRendererExtensionManager;
import com.sytalin.render.api.grid.ICellRenderer;
import com.sytalin.ui.api.QApplicationUI;
import com.sytalin.ui.api.grid.render.CellEditorExtensionManager;
import com.subx.document.ui.api.IExceptionHandler;
import com.subx.framework.IPlugin;
import com.subx.general.core.api.context.XGlobalContext;
import com.subx.general.core.iapi.logging.StaticLoggerFactory;
import com.subx.general.core.iapi.util.ExceptionUtilities;
import com.subx.general.ui.iapi.dialogs.SubxOptionPane;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.slf4j.Logger;

/**
 * Plugin definition and metadata for the ::{@link IPlugin} framework.
 */
public class Plugin extends IPlugin.Adapter {
	
	private static final Logger logger = StaticLoggerFactory.getLogger(Plugin.class);
	
    @Override
    public void start() throws Exception {
        super.start();
        
        QApplicationUI.getInstance().addExceptionHandler(new AggregatorExceptionHandler(), true);
        
        CellEditorExtensionManager.instance().registerEditor(new DataItemSummarizerEditor(), 25, CellEditorExtensionManager.EditorType.ITEM_DESCRIPTOR);
        
        XGlobalContext.cInstance.register(IQuantizedFieldRendezvousHandler.class, new QuantizedFieldRendezvousHelper());
        
        
        //replace the summarizer renderer with a dropdown version
        CellRendererExtensionManager.instance().unregisterRenderer((ICellRenderer) com.sytalin.aggregation.render.internal.Plugin.getDataItemSummarizerRenderer());
        CellRendererExtensionManager.instance().registerRenderer(new DataItemDropdownSummarizerRenderer(), 25, CellRendererExtensionManager.RendererType.ITEM_DESCRIPTOR);
        
        
        
        //Wash out the other rows when only some of the rows match
        CellRendererExtensionManager.instance().registerRenderer(ALL_ROWS_WASHED_OUT_RENDERER, 20, CellRendererExtensionManager.RendererType.CATEGORY);
    }
    
    @Override
    public void stop() throws Exception{
    	CellRendererExtensionManager.instance().unregisterRenderer(ALL_ROWS_WASHED_OUT_RENDERER);
    }
    
    /**
     * One static instance is kept so that stop unregisters the same object that start registered.
     */
    private static final QueryResultAxisDropTarget.AllRowsWashedOutRenderer ALL_ROWS_WASHED_OUT_RENDERER = new QueryResultAxisDropTarget.AllRowsWashedOutRenderer();
    
    private static class AggregatorExceptionHandler implements IExceptionHandler {

	@Override
	public boolean handle(Throwable t) {
	    // An AggregatorOperationFailedException anywhere in the cause chain is checked for first,
	    // then an AggregatorSQLException. The handler returns true once it has shown a dialog, and
	    // false when neither type is found.
	    Throwable cause = ExceptionUtilities.getCauseOfType(t, AggregatorOperationFailedException.class);
	    if (null != cause) {
		logger.error("Exception: {} - {}", cause.getClass().getName(), cause.getMessage(), cause); //$NON-NLS-1$
		JFrame frame = QApplicationUI.getInstance().getActiveDocument();
		Throwable root = ExceptionUtilities.getRootCause(cause);
		// The root cause's message is preferred. For example, a failure wrapping a lower-level
		// error with its own text shows that text; if the root message is null, the failure's own
		// message is shown.
		String message = null != root.getMessage() ? root.getMessage() : cause.getMessage();
		SubxOptionPane.showWrappedMessageDialog(frame,
			message,
			Messages.getString("Plugin_ErrorDialogTitle"), JOptionPane.ERROR_MESSAGE);
		return true;
	    } else {
		// Check for aggregator SQL exception
		cause = ExceptionUtilities.getCauseOfType(t, AggregatorSQLException.class);
		if(null != cause) {
		    logger.error("Exception: {} - {}", cause.getClass().getName(), cause.getMessage(), cause); //$NON-NLS-1$
		    JFrame frame = QApplicationUI.getInstance().getActiveDocument();
		    // SQL errors show fixed, localized title and text, with the exception's message passed
		    // as the details.
		    SubxOptionPane.showNotifyWithDetailsDialog(frame,
			    // We really don't have much knowledge about what went wrong or how to fix it.
			    // Just display what we can.
			    Messages.getString("Plugin.ProblemMessage"), //$NON-NLS-1$
			    Messages.getString("Plugin.UpdateError"), //$NON-NLS-1$
			    cause.getMessage(),
			    false);
		    return true;
		}
	    }
	    return false;
	}
	    
    }
    
	@Override
	public String getId() {
		return "com.sytalin.aggregation.ui"; //$NON-NLS-1$
	}
}
