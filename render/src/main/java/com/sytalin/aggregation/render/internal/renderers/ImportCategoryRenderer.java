/*
 * Picks one of seven decorator icons for a data import category and draws it at the cell's right
 * edge, with a 2-pixel gap, before the render context paints the rest of the cell. Both
 * getPreferredWidth and paintContents call getIcon, so the width they reserve matches the icon
 * that is drawn. isSuppressed fades the whole cell when a data item category with exactly one item
 * is imported into a matrix whose import options hide item categories. getTooltipText reads the
 * same right-hand strip and writes HTML-style text only for categories imported into the cell's
 * own matrix. Height and background are passed straight to the render context.
 */
package com.sytalin.aggregation.render.internal.renderers;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataImportCategory;
import com.sytalin.aggregation.core.api.matrix.QDataItemCategory;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.core.iapi.matrix.QImportHistoryCategory;
import com.sytalin.aggregation.render.internal.Images;
import com.sytalin.core.api.grid.QProjection;
import com.sytalin.datalink.core.api.QPrimaryKeyCategory;
import com.sytalin.engine.api.QCategory;
import com.sytalin.render.api.grid.ICellPainter;
import com.sytalin.render.api.grid.ICellRenderer;
import com.sytalin.render.api.grid.QCategoryContext;
import com.sytalin.render.api.grid.QRenderContext;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Draws an icon at the right side of the category to indicate the form of data imported onto the category.
 * 
 */
public class ImportCategoryRenderer implements ICellRenderer<QCategoryContext>
{
   /**
    * Each icon is loaded once, when the class loads, and is shared by every renderer instance.
    */
   private static final Image FOREIGN_IMPORT_ICON = Images.instance().getImage("ForeignImportDecorator.png");
   private static final Image QUANTIZED_CATEGORY_ICON = Images.instance().getImage("QuantizedCategoryDecorator.png");
   private static final Image PRIMARY_KEY_ICON = Images.instance().getImage("PrimaryKeyImportDecorator.png");
   private static final Image LINKED_PRIMARY_KEY_ICON = Images.instance().getImage("Foreign_ImportAndKey_Decoration_10.png");
   private static final Image HISTORY_ICON = Images.instance().getImage("HistoryDecorator.png");
   private static final Image DATA_CATEGORY_ICON  = Images.instance().getImage("ItemDecorator.png");
   private static final Image LINKED_DATA_CATEGORY_ICON = Images.instance().getImage("LinkedDataCategory_10.png");
   /**
    * Pixels kept between the icon and the cell's right edge; every width reserved for the icon
    * includes it.
    */
   private static final int sIconOffset = 2;

   @Override
   public int getPreferredHeight(final QCategoryContext cellContext, final int width, final QRenderContext<QCategoryContext> context)
   {
      return context.getPreferredHeight(cellContext, width);
   }

   @Override
   public int getPreferredWidth(final QCategoryContext cellContext, final int height, final QRenderContext<QCategoryContext> context)
   {
      int width = context.getPreferredWidth(cellContext, height);
      final Image icon = getIcon(cellContext);
      if (icon != null)
      {
         // For example, a context width of 80 and a 10-pixel icon give 80 + 10 + 2 = 92;
         // categories without an icon keep the context width.
         width += icon.getWidth(null) + sIconOffset;
      }
      return width;
   }

	private Image getIcon(final QCategoryContext cellContext) {
		// This is null when the cell has no projection or when the projection's matrix lacks the
		// aggregation interface.
		final QAggregationMatrix homeMatrix =
				Optional.ofNullable(cellContext.getProjection()).map(QProjection::getMatrix)
						.map(m -> m.getInterface(QAggregationMatrix.class)).orElse(null);
		final IAggregatedDataSource homeSource = homeMatrix != null ? homeMatrix.getDataSource() : null;
		// Categories without the import interface fall through to return null, so they get no
		// icon, no extra width and no offset when painted.
		final QDataImportCategory cat = cellContext.getCategory().getInterface(QDataImportCategory.class);
		if (cat != null) {
			// The category is foreign unless it is an import category of the home matrix.
			boolean foreign;
			if (homeMatrix == null) {
				// I think this case can only occur if this category's matrix has been detached... do we actually want the
				// "foreign" icon?
				foreign = true;
			}
			// Is the active category an import category *for this matrix*?
			else if (cat.isDataImportCategoryInMatrix(homeMatrix)) {
				foreign = false;
			} else {
				foreign = true;
			}
			// A foreign category always gets the foreign icon, whatever other interfaces it has.
			if (foreign) {
				return FOREIGN_IMPORT_ICON;
			}
			// The checks run in a fixed order, so a category with several interfaces gets the
			// first match: history, then data item, then primary key, then the source-based
			// choice.
			QImportHistoryCategory hCat = cellContext.getCategory().getInterface(QImportHistoryCategory.class);
			if (hCat != null) {
				return HISTORY_ICON;
			}
			QDataItemCategory dCat = cellContext.getCategory().getInterface(QDataItemCategory.class);
			if (dCat != null) {
				return DATA_CATEGORY_ICON;
			}
			QPrimaryKeyCategory pkCat = cellContext.getCategory().getInterface(QPrimaryKeyCategory.class);
			// homeMatrix cannot be null here, because a null home matrix was already treated as
			// foreign and returned.
			if (pkCat != null && pkCat.isImported() && pkCat.isPrimaryKeyIn(homeMatrix.getMatrix())) {
				// We've eliminated foreign keys above.
				return cat.getDataSource() == homeSource ?
						PRIMARY_KEY_ICON :
						LINKED_PRIMARY_KEY_ICON;
			}
			// Sources are compared by reference, so any other source instance gives the linked
			// icon.
			if (cat.getDataSource() == homeSource) {
				return QUANTIZED_CATEGORY_ICON;
			}
			return LINKED_DATA_CATEGORY_ICON;
		}
		return null;
	}
   
   /**
    * True only if the category is a data item category, the cell has a projection, its matrix has
    * the aggregation interface, the category is imported into it, it holds exactly one data item,
    * and the matrix's import options hide item categories.
    */
   private boolean isSuppressed(final QCategoryContext cellContext)
   {
	  QDataItemCategory itemCat = cellContext.getCategory().getInterface(QDataItemCategory.class);
	  if (itemCat != null && cellContext.getProjection() != null) {
		  QAggregationMatrix matrix = cellContext.getProjection().getMatrix().getInterface(QAggregationMatrix.class);
	      return matrix != null && itemCat.isDataImportCategoryInMatrix(matrix) && itemCat.getDataItems(matrix).size() == 1 && matrix.getImportOptions().isHideItemCategory();
	  }
	  return false;
   }
   
   @Override
   public void getTooltipText(final Point p, final StringBuilder text, final QCategoryContext cellContext, final Rectangle cellBounds)
   {
      // The hit strip starts one foreign-icon width plus the gap from the right edge; with x 0,
      // width 100 and a 10-pixel icon, points with x of 88 or more qualify.
      final int leftHitX = cellBounds.x + cellBounds.width - FOREIGN_IMPORT_ICON.getWidth(null) - sIconOffset;
      final QCategory category = cellContext.getCategory();
      final QDataImportCategory importCategory = category.getInterface(QDataImportCategory.class);
      if (p.x >= leftHitX && importCategory != null) {
    	  final QAggregationMatrix homeMatrix =
    			  Optional.ofNullable(cellContext.getProjection()).map(QProjection::getMatrix)
    			  .map(m -> m.getInterface(QAggregationMatrix.class)).orElse(null);
    	  
    	  // This repeats the foreign test from getIcon, so a tooltip is written only where a
    	  // non-foreign icon is shown.
    	  boolean foreign;
    	  if (homeMatrix == null) {
    		  foreign = true;
    	  }
    	  // Is the active category an import category *for this matrix*?
    	  else if (importCategory.isDataImportCategoryInMatrix(homeMatrix)) {
    		  foreign = false;
    	  } else {
    		  foreign = true;
    	  }
    	  if (!foreign) {
               final QPrimaryKeyCategory pkCat = category.getInterface(QPrimaryKeyCategory.class);
               final QImportHistoryCategory hCat = category.getInterface(QImportHistoryCategory.class);
               final QDataItemCategory dCat = category.getInterface(QDataItemCategory.class);
               String fieldLabel = null;
               // Set only when the quantized field's own label differs from the label of its
               // underlying field.
               String quantizedLabel = null;
               if (importCategory instanceof QQuantizedCategory)
               {
                  final QQuantizedCategory qCat = (QQuantizedCategory) importCategory;
                  fieldLabel = qCat.getQuantizedField().getField().getLabel();
                  if (!Objects.equals(fieldLabel, qCat.getQuantizedField().getLabel()))
                  {
                     quantizedLabel = qCat.getQuantizedField().getLabel();
                  }
                  // A category quantized on more than one field gets one combined
                  // source-and-fields block and returns early, which skips the detail lines and
                  // leaves cellBounds unchanged.
                  if (qCat.getAllQuantizedFields().size() > 1) {
                	  DataTooltipUtilities.appendSourceAndFields(text, qCat, homeMatrix, true);
                      text.append("</DIV>");
                      return;
                  }
               }
               // A data item category can draw on several sources, so it lists all of them; any
               // other category names its single import source.
               if (dCat != null)
			   {
			      List<IAggregatedDataSource> sources = dCat.getDataSources();
			      if (sources.size() == 1)
			      {
			   	     DataTooltipUtilities.appendSource(text, sources.get(0), true);
			      } else {
			   	     DataTooltipUtilities.appendSources(text, sources, true);
			      }
			   } else {
				  IAggregatedDataSource source = importCategory.getDataSource();
			      DataTooltipUtilities.appendSource(text, source, true);
			   }
			   // Only one detail line is added, in this order: imported primary key, data item
			   // category, history category, then field label.
			   if (pkCat != null && pkCat.isImported()) {
				   DataTooltipUtilities.appendPrimaryKey(text, fieldLabel, false);
			   } else if (dCat != null) {
				   // For a data item category the detail appears only when it is suppressed, and
				   // it states that its items are hidden.
				   if (isSuppressed(cellContext)) {
					   text.append("<BR>");
			           text.append(Messages.getString("QuantizedCategoryRenderer.Dataitems"));
			           text.append(Messages.getString("ImportCategoryRenderer.Hidden"));
				   }
			   } else if (hCat != null) {
				   text.append("<BR>");
				   text.append(Messages.getString("QuantizedCategoryRenderer_HistoryCategoryTooltip"));
			   } else {
				   // A category that is not quantized has no field label, so its category name is
				   // shown instead.
				   DataTooltipUtilities.append(text, DataTooltipUtilities.FIELD_LABEL, fieldLabel == null ? category.getName() : fieldLabel, false);
				   if (quantizedLabel != null)
				   {
					  DataTooltipUtilities.append(text, Messages.getString("ImportCategoryRenderer.QuantizerLabel"), quantizedLabel, false);
				   }
			   }
			   text.append("</DIV>");

			   // Narrows the caller's rectangle in place, so the area left excludes the icon
			   // strip.
			   cellBounds.width -= FOREIGN_IMPORT_ICON.getWidth(null) + sIconOffset;
		  }
      }
   }
   
   /**
    * Returns a fresh instance; the class has no instance fields.
    */
   public ICellPainter<QCategoryContext> copy()
   {
      return new ImportCategoryRenderer();
   }

   
   @Override
   public void paintBackground(final Graphics graphics, final Rectangle rect, final QCategoryContext cellContext, final QRenderContext<QCategoryContext> context)
   {
      context.paintBackground(graphics, rect, cellContext);
   }

   @Override
   public void paintContents(final Graphics graphics, final Rectangle rect, final QCategoryContext cellContext, final QRenderContext<QCategoryContext> context)
   {
      // The graphics are copied so the alpha composite set below does not reach the caller's
      // graphics; the copy is disposed in the finally block even if painting throws.
      final Graphics2D g = (Graphics2D) graphics.create();
      try
      {
         if (isSuppressed(cellContext)) {
            // At 30% opacity the fade applies to the icon and to the contents the context paints
            // with the same copy.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
         }
         
         final Image image = getIcon(cellContext);
         if (image != null)
         {
            // For example, with rect x 0, width 100, height 20 and a 10×10 icon, x = 100 - 10 - 2
            // = 88 and y = (20 - 10) / 2 = 5.
            final int x = rect.x + rect.width - image.getWidth(null) - sIconOffset;
            final int y = rect.y + (rect.height - image.getHeight(null)) / 2;
            g.drawImage(image, x, y, null);

            // Shrinking the rectangle to 88 in that example stops the context's contents from
            // running under the icon.
            rect.width -= image.getWidth(null) + sIconOffset;
         }
         context.paintContents(g, rect, cellContext);
      }
      finally
      {
         g.dispose();
      }
   }
}
