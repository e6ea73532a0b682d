/*
 * Keeps one shared map per model from qualifier expressions to the aggregation matrices they
 * belong to, and passes each expression's events on to its matrix. register and unregister look up
 * the model's manager and add or drop an entry, posting a listener change for the expression with
 * true or false. The expression callbacks then reach the mapped matrix as qualifier state changes,
 * and reportError reaches it as an update error. A model listener drops every entry of a matrix
 * when the model removes that matrix.
 */
package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.engine.api.QExpression;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;
import com.subx.general.core.api.property.XAnonymousProperty;
import com.subx.general.core.api.region.XRange;
import com.subx.general.core.iapi.change.ChangeMap;
import com.subx.general.core.iapi.change.ListenerChange;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class QualifierExpressionManager implements QExpression.Listener {
    /**
     * Anonymous property under which the manager is stored on its model. Its single static
     * instance is also the lock in getInstance, so manager creation is serialized across all
     * models.
     */
    private static final XAnonymousProperty<QualifierExpressionManager> MANAGER_PROPERTY =
            XAnonymousProperty.cFactory.get("qualifierExpressionManager", QualifierExpressionManager.class,
                    false, false);

    public static QualifierExpressionManager getInstance(QModel model) {
        // The lookup and the set run under one lock, so two threads asking for the same model get
        // the same manager instead of each storing its own.
        synchronized (MANAGER_PROPERTY) {
            QualifierExpressionManager manager = model.get(MANAGER_PROPERTY);
            if (manager == null) {
                manager = new QualifierExpressionManager(model);
                model.set(MANAGER_PROPERTY, manager);
            }
            return manager;
        }
    }

    /**
     * Maps each expression to its owning matrix. One matrix may appear under several expressions,
     * and putting an expression again replaces its matrix.
     */
    Map<QExpression, AggregationMatrix> map = ChangeMap.create();

    private QualifierExpressionManager(QModel model) {
        // Registered once per model, since getInstance constructs only one manager for each model.
        model.addListener(new QModel.ListenerAdapter() {
            @Override
            public void matrixDidRemove(QModel sender, QMatrix table) {
                // Entries are matched by identity, so this must be the same object that register
                // stored; if it is null, no entry matches.
                QAggregationMatrix matrix = table.getInterface(QAggregationMatrix.class);
                QualifierExpressionManager.this.remove(matrix);
            }
        });
    }

    protected void remove(QAggregationMatrix matrix) {
        // Keys are collected first and removed after the loop, so the map is not changed while its
        // entry set is being iterated.
        Set<QExpression> keysToRemove = new HashSet<>();
        for (Map.Entry<QExpression, AggregationMatrix> entry : map.entrySet()) {
            if (entry.getValue() == matrix) {
                ListenerChange.post(entry.getKey(), this, false);
                keysToRemove.add(entry.getKey());
            }
        }
        for (QExpression key : keysToRemove) {
            map.remove(key);
        }
    }

    public void put(QExpression expression, AggregationMatrix matrix) {
        // The map is updated before the post here and after it in remove(QExpression), so in both
        // cases the expression is in the map whenever its listener change is posted.
        map.put(expression, matrix);
        ListenerChange.post(expression, this, true);
    }

    public void remove(QExpression expression) {
        ListenerChange.post(expression, this, false);
        map.remove(expression);
    }

    public static void register(QAggregationMatrix matrix,
            QExpression expression) {
        QualifierExpressionManager manager =
                getInstance(matrix.getMatrix().getModel());
        // The cast requires the matrix to be an AggregationMatrix; any other implementation fails
        // with ClassCastException.
        manager.put(expression, (AggregationMatrix) matrix);
    }

    public static void unregister(QAggregationMatrix matrix,
            QExpression expression) {
        QualifierExpressionManager manager =
                getInstance(matrix.getMatrix().getModel());
        manager.remove(expression);
    }

    protected void sendQualifierStateChanged(QExpression sender,
            boolean valueOnly) {
        // Events for expressions not in the map are ignored. valueOnly is true for a value change
        // and false for an invalidate or revalidate.
        if (map.containsKey(sender)) {
            map.get(sender).qualifierStateChanged(valueOnly);
        }
    }

    @Override
    public void expressionValueChanged(QExpression sender, XRange range) {
        sendQualifierStateChanged(sender, true);
    }

    @Override
    public void expressionDidInvalidate(QExpression sender) {
        sendQualifierStateChanged(sender, false);
    }

    @Override
    public void expressionDidRevalidate(QExpression sender) {
        sendQualifierStateChanged(sender, false);
    }

    public static void reportError(QExpression expression, String errorMessage) {
        // The manager is found through the expression's own model, so the message reaches a matrix
        // only if the expression was registered under that model; otherwise it is dropped.
        QualifierExpressionManager manager = getInstance(expression.getModel());
        if (manager.map.containsKey(expression)) {
            manager.map.get(expression).notifyUpdateError(errorMessage);
        }
    }
}
