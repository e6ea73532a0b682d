/*
 * Requests the QAggregationMatrix interface from every matrix of each model document, for
 * documents already open and ones opened later. start warms each open document and then registers
 * an application listener that warms each newly opened one. Warming asks every current matrix for
 * the interface outside any transaction, then attaches a model listener that does the same for
 * each matrix added afterwards. stop removes only the application listener, so model listeners
 * stay attached.
 */
package com.sytalin.aggregation.core.internal;

import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.core.api.QModelDocument;
import com.sytalin.core.api.QModelDocumentApplication;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;
import com.subx.document.core.api.XDocument;
import com.subx.document.core.api.XDocumentApplication;
import com.subx.framework.IPlugin;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.iapi.transaction.TransactionManager;

public class Plugin extends IPlugin.Adapter {

    public Plugin() {
        // Publishes itself as cInstance, which DataSourceLibrary reads for the plugin id; the
        // field is null until a Plugin is constructed.
        cInstance = this;
    }

    public static Plugin cInstance;

    private XDocumentApplication.Listener applicationListener = new XDocumentApplication.ListenerAdapter() {
        @Override
        public void applicationDocumentOpened(final XDocumentApplication<?> application, final XDocument document) {
            // The cast is unconditional, so every document opened through this application must be
            // a QModelDocument.
            warmUp((QModelDocument) document);
        }
    };

    private void warmUp(final QModelDocument document) {
        // Force matrices to awake from their slumber
        TransactionManager.instance().performOutsideTransaction(new VoidOperation() {
            @Override
            public void execute() {
                for (QMatrix matrix : document.getModel().getMatrices()) {
                    matrix.getInterface(QAggregationMatrix.class);
                }
            }
        });
        // Added after the existing matrices are handled, so matrixDidAdd covers only matrices
        // added from here on.
        document.getModel().addListener(modelListener);
    }

    private QModel.Listener modelListener = new QModel.ListenerAdapter() {
        @Override
        public void matrixDidAdd(QModel sender, QMatrix table) {
            table.getInterface(QAggregationMatrix.class);
        }
    };

    @Override
    public void start() throws Exception {
        super.start();
        QModelDocumentApplication app = (QModelDocumentApplication) QModelDocumentApplication.cFactory.getInstance();
        for (QModelDocument document : app.getOpenDocuments()) {
            warmUp(document);
        }
        app.addListener(applicationListener);
    }

    @Override
    public void stop() throws Exception {
        QModelDocumentApplication app = (QModelDocumentApplication) QModelDocumentApplication.cFactory.getInstance();
        app.removeListener(applicationListener);
    }

    public String getId() {
        return "com.sytalin.aggregation.core";
    }

}
