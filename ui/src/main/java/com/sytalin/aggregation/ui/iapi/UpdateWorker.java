/*
 * Finds the aggregation matrices that an action context can update, runs their update, times it
 * and reports any errors in a dialog. getUpdatableMatrices collects matrices from the context's
 * projections. updateMatrices runs the update synchronously and then queues either a single-error
 * dialog or a multi-error dialog, chosen by how many matrices were passed in.
 */
package com.sytalin.aggregation.ui.iapi;

import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.iapi.UpdateError;
import com.sytalin.aggregation.core.iapi.UpdateUtilities;
import com.sytalin.core.api.grid.QProjection;
import com.sytalin.core.iapi.view.IHasProjection;
import com.sytalin.core.iapi.view.IHasProjections;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.subx.general.core.api.TimingHarness;
import com.subx.general.core.iapi.logging.StaticLoggerFactory;
import com.subx.general.ui.api.actions.context.IActionContext;
import com.subx.general.ui.api.swing.SOptionPane;
import com.subx.general.ui.iapi.dialogs.SubxOptionPane;
import com.subx.general.ui.iapi.progress.InvokeLaterRunner;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class UpdateWorker {
    /**
     * Holds static helpers only, so it cannot be instantiated.
     */
    private UpdateWorker() {}

    /**
     * Uses the multi-projection interface first and falls back to the single projection only when
     * the context lacks it. With neither interface the result is an empty set, and a matrix shared
     * by several projections appears in the set only once.
     */
    public static Set<QAggregationMatrix> getUpdatableMatrices(IActionContext context) {
        Stream<QProjection> projectionStream = Stream.empty();
        IHasProjections hp = context.getInterface(IHasProjections.class);
        if (hp != null) {
            projectionStream = hp.getProjections().stream();
        } else {
            IHasProjection shp = context.getInterface(IHasProjection.class);
            if (shp != null) {
                projectionStream = Stream.of(shp.getProjection());
            }
        }
        return projectionStream
                .map(p -> p.getMatrix().getInterface(QAggregationMatrix.class))
                .filter(QAggregationMatrix::canUpdate)
                .collect(Collectors.toSet());        
    }

    public static void updateMatrices(QModelDocumentFrame frame, Collection<QAggregationMatrix> matrices) {
        // The timer under this key spans only the update call below.
        TimingHarness.start("DataImportUpdate"); //$NON-NLS-1$
        List<UpdateError<?>> errors = UpdateUtilities.updateMatrices(matrices);
        // A failure while reporting or clearing the timer is logged and swallowed, so the update's
        // errors are still shown.
        try {
            TimingHarness.report("DataImportUpdate"); //$NON-NLS-1$
            TimingHarness.clear("DataImportUpdate"); //$NON-NLS-1$
        } catch (RuntimeException e) {
            StaticLoggerFactory.getLogger(UpdateWorker.class).error("Timing Harness error: {}", e.getMessage(), e); //$NON-NLS-1$
        }
        if (!errors.isEmpty()) {
            final JFrame parent = frame != null ? frame.getFrame() : null;
            // Branches on how many matrices were requested, not on how many errors came back. With
            // two matrices and one error the details dialog still opens, while with one matrix
            // only the first error is shown.
            if (matrices.size() > 1) {
                showErrorDetail(parent, errors);
            } else {
                showSingleError(parent, errors.get(0));
            }
        }
    }

    private static void showErrorDetail(JFrame frame, List<UpdateError<?>> errors) {
        // Each error's text becomes one line of the detail, with HTML line breaks between them.
        String detail = errors.stream().map(Object::toString)
                .collect(Collectors.joining("<br>")); //$NON-NLS-1$
        InvokeLaterRunner.invokeLater(frame, () ->
            SubxOptionPane.showNotifyWithDetailsDialog(frame, 
                    Messages.getString("UpdateWorker_UpdateProblemsMessage"), //$NON-NLS-1$
                    Messages.getString("UpdateWorker_UpdateProblemsTitle"), //$NON-NLS-1$
                    detail, 
                    false));
    }

    private static void showSingleError(JFrame frame, UpdateError<?> error) {
        InvokeLaterRunner.invokeLater(frame, () ->
            SOptionPane.showMessageDialog(frame, 
                    error.toString(), 
                    Messages.getString("UpdateWorker_UnableToUpdateSingleMatrixTitle"), //$NON-NLS-1$
                    JOptionPane.WARNING_MESSAGE));
    }
}
