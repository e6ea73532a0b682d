/*
 * Writes a tooltip for an item node in a quantized category that carries a quantized value, giving
 * that value followed by the category's source and fields. It only runs when the tooltip text is
 * still empty and the cell's matrix has the configuration property set.
 */
package com.sytalin.aggregation.render.internal.renderers;

import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.core.internal.matrix.Properties;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QNode;
import com.sytalin.render.api.grid.ICellPainter;
import com.sytalin.render.api.grid.ICellRenderer;
import com.sytalin.render.api.grid.QNodeContext;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Allows a tip to be shown for dynamic quantized items.
 */
public class QuantizedItemRenderer implements ICellRenderer<QNodeContext>
{

   @Override
   public void getTooltipText(final Point p, final StringBuilder text, final QNodeContext cellContext, final Rectangle cellBounds)
   {
      // An empty buffer is required, so a tip already written by another renderer is never added
      // to.
      if (text.length() == 0) {
    	  // The aggregation matrix is looked up from the cell's matrix and is used both for the
    	  // configuration check and for listing fields.
    	  QAggregationMatrix qMatrix = QAggregationMatrix.getAggregationMatrix(cellContext.getMatrix());
    	  // Only show quantized tips when the matrix has the configuration property set.
    	  if (qMatrix.getMatrix().get(Properties.IN_CONFIGURATION_PROPERTY) != null)
    	  {
    		  final QNode node = cellContext.getTargetNode();
    		  if (node instanceof QItem)
    		  {
    			  final QCategory category = node.getCategory();
    			  final QQuantizedCategory qCategory = category.getInterface(QQuantizedCategory.class);
    			  if (qCategory != null)
    			  {
    				  // Items without this property get no tooltip.
    				  Object value = node.get(Properties.cQuantizedItemValueProperty);
    				  if (value != null) {
    					  // The value line comes first, then the source and fields, and the block
    					  // ends with "</DIV>".
    					  DataTooltipUtilities.appendValue(text, qCategory.getQuantizedField(), value, true);
    					  DataTooltipUtilities.appendSourceAndFields(text, qCategory, qMatrix, false);
    					  text.append("</DIV>");
    				  }
    			  }
    		  }
    	  }
      }  
   }

   /**
    * Returns the same instance, since the class has no fields.
    */
   public ICellPainter<QNodeContext> copy()
   {
      return this;
   }

}
