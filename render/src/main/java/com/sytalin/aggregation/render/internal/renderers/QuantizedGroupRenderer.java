/*
 * Builds a tooltip for a group node in a quantized category, giving the group's source field, its
 * label and the group's quantized value. Nodes that are not groups, categories without the
 * quantized interface, and groups with no field add nothing.
 */
package com.sytalin.aggregation.render.internal.renderers;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.core.internal.matrix.Properties;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QGroup;
import com.sytalin.engine.api.QNode;
import com.sytalin.render.api.grid.ICellPainter;
import com.sytalin.render.api.grid.ICellRenderer;
import com.sytalin.render.api.grid.QNodeContext;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Shows the source field and value in tooltip text for quantized group nodes.
 */
public class QuantizedGroupRenderer implements ICellRenderer<QNodeContext>
{
   @Override
   public void getTooltipText(final Point p, final StringBuilder text, final QNodeContext cellContext, final Rectangle cellBounds)
   {
      final QNode node = cellContext.getTargetNode();
      if (node instanceof QGroup)
      {
         final QCategory category = node.getCategory();
         final QQuantizedCategory qCategory = category.getInterface(QQuantizedCategory.class);
         if (qCategory != null)
         {
            // The category resolves which quantized field this group belongs to; null means none
            // applies.
            final QuantizedField fieldForGroup = qCategory.getFieldForGroup(node);
            if (fieldForGroup != null)
            {
               // The value is read from a node property and may be null; it is passed on to the
               // tooltip utilities as it is.
               final Object quantizedValue = node.get(Properties.QUANTIZED_GROUP_VALUE_PROPERTY);
               buildTip(text, fieldForGroup, quantizedValue);
            }
         }
      }
   }

   /**
    * Nothing is written when the field has no underlying aggregation field, or when text already
    * holds content from another renderer.
    */
   private void buildTip(final StringBuilder text, final QuantizedField qField, final Object quantizedValue)
   {
      final IAggregationField field = qField.getField();
      if (field != null)
      {
         // Don't build more than one tip.
         if (text.length() == 0)
         {
            DataTooltipUtilities.appendSourceAndField(text, field, qField.getLabel(), true);
            // The block is closed with a single "</DIV>" after the source and value lines.
            DataTooltipUtilities.appendValue(text, qField, quantizedValue, false);
            text.append("</DIV>");
         }
      }
   }

   /**
    * Returns the same instance, since the class has no fields to copy.
    */
   public ICellPainter<QNodeContext> copy()
   {
      return this;
   }
}
