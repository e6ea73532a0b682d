/*
 * Removes aggregated data sources from a model document, after first warning the user about any
 * aggregation matrices that use them. removeDataSources gathers the matrices that reference the
 * chosen sources. If there are any, it asks for confirmation through confirmUnlinkReferences. Only
 * after that does it schedule the removal as a background operation on the frame.
 */
package com.sytalin.aggregation.ui.internal;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.api.property.IHasName;
import com.subx.general.ui.api.async.AsyncUtilities;
import com.subx.general.ui.api.swing.SOptionPane;
import com.subx.general.ui.iapi.UIUtilities;

import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

public class DataSourceRemover {
  
  /**
   * Returns false when there is no frame, the list is empty, or the user cancels the warning.
   * Otherwise it returns true once the removal operation has been passed to AsyncUtilities.
   */
  public static boolean removeDataSources(QModelDocumentFrame frame, List<IAggregatedDataSource> dataSources) {
    if (frame == null || dataSources.isEmpty())
      return false;
    XAggregatedDataSourceManager dsManager = XAggregatedDataSourceManager.cFactory.getManager(frame.getModel());
    {
      // Collects the referencing matrices of every source into one list, so a single dialog covers
      // them all.
      List<QAggregationMatrix> references = dataSources.stream().flatMap(source -> dsManager.getReferences(source).stream()).collect(Collectors.toList());
      if (references.size() != 0) {
        // A single source is passed so the message can name it. With two or more sources, null
        // selects the generic plural message.
        if (! confirmUnlinkReferences(frame, references, dataSources.size() > 1 ? null : dataSources.get(0)))
          return false;
      }
    }

    AsyncUtilities.runOperation(frame.getFrame(), Messages.getString("DataSourceRemover_RemoveLabel"), frame, (VoidOperation)() -> {
      // Each source is removed through the same manager that reported the references, inside the
      // operation run for the frame.
      dataSources.stream().forEach(dsManager::removeDataSource);
    });
    return true;
  }    
  
  /**
   * Builds an HTML message from a heading plus one line per matrix name, wraps it in a scrollable
   * body, and returns whether the user pressed OK.
   */
  private static boolean confirmUnlinkReferences(QModelDocumentFrame modelFrame, List<QAggregationMatrix> references, IAggregatedDataSource singleSource) {
    StringBuilder message = new StringBuilder();
    message.append("<html>");
    if (singleSource == null)
      message.append(Messages.getString("DataSourceRemover_WarningMessageMultiple"));
    else
      message.append(MessageFormat.format(Messages.getString("DataSourceRemover_WarningMessageSingle"), singleSource.getLabel()));
    
    // Because the join prefix equals the separator, every name, including the first, starts on a
    // new line after " - ". For matrices named A and B the suffix is "<br> - A<br> - B</html>".
    message.append(references.stream().map(QAggregationMatrix::getMatrix).map(IHasName.Single::getName).collect(Collectors.joining("<br> - ", "<br> - ", "</html>")));
    // In JOptionPane, OK_OPTION and YES_OPTION share the value 0. Comparing with YES_OPTION
    // therefore treats OK as confirmation, and Cancel or closing the dialog as refusal.
    return SOptionPane.showConfirmDialog(
        modelFrame.getFrame(), 
        UIUtilities.createScrollableDialogBody(message.toString()), 
        Messages.getString("DataSourceRemover_WarningTitle"), 
        JOptionPane.OK_CANCEL_OPTION) == JOptionPane.YES_OPTION;
  }

}
