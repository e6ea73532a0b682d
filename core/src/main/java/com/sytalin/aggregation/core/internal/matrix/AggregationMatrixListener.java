/*
 * Keeps the categories in an aggregation matrix consistent with that matrix's data source as the
 * engine adds, removes and replaces categories and items. The engine calls these methods in
 * will/did pairs. categoryWillAdd validates fields, may ask the user to confirm and may shift the
 * insertion axis. categoryDidAdd matches fields and schedules dimension updates. The remove
 * callbacks unlink a category from a source once no matrix holding it still uses that source.
 * willReplaceCategory and didReplaceCategory set and clear the inReplaceCategory and isLinking
 * flags, which the add and remove handlers read in between, and needsUpdate carries a decision
 * from categoryWillAdd to categoryDidAdd, so those two must run in that order for a category.
 */
package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.api.AggregatorAddFieldException;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataItem;
import com.sytalin.aggregation.core.api.matrix.QDataItemCategory;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XQualifierExpression;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.iapi.AggregationUtils;
import com.sytalin.aggregation.core.iapi.matrix.IQuantizedFieldRendezvousHandler;
import com.sytalin.aggregation.core.iapi.matrix.QImportHistoryCategory;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAllRowsCategory;
import com.sytalin.core.iapi.QInternalModelDocument;
import com.sytalin.core.iapi.QInternalModelDocumentApplication;
import com.sytalin.datalink.core.api.QPrimaryKeyCategory;
import com.sytalin.dirtycells.core.api.IHasTrackedCells;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.sytalin.engine.iapi.QInternalModel;
import com.subx.document.core.iapi.IUserDelegate;
import com.subx.general.core.api.OperationCanceledException;
import com.subx.general.core.api.ReturnState;
import com.subx.general.core.api.change.ValueChange;
import com.subx.general.core.api.context.XThreadContext;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.api.property.IPropertyObject;
import com.subx.general.core.api.property.XProperty;
import com.subx.general.core.iapi.role.CurrentSession;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

class AggregationMatrixListener extends QMatrix.StructureListenerAdapter implements QInternalMatrix.MatrixListener
{
   /**
    * Reset at the start of every categoryWillAdd and set only for data item categories, to whether
    * the matrix has a data source; handleDataItemCategoryDidAdd reads it to decide whether to
    * schedule a dimension update.
    */
   private boolean needsUpdate = false;
   private final AggregationMatrix aMatrix;
   
   /**
    * True between willReplaceCategory and didReplaceCategory. While it is set,
    * handleQuantizedCategoryDidRemove skips removing secondary fields and unlinking, and
    * handleQuantizedCategoryWillAdd skips prompting and All Rows handling, because
    * handleDidReplaceQuantizedCategory does that work instead.
    */
   private transient boolean inReplaceCategory = false;
   /**
    * Set in willReplaceCategory to whether the incoming category already belongs to at least one
    * matrix, and cleared at the end of didReplaceCategory; it starts false.
    */
   private transient boolean isLinking;

   AggregationMatrixListener(AggregationMatrix matrix)
   {
      aMatrix = matrix;
   }
   
   protected QMatrix getMatrix()
   {
      return aMatrix.getMatrix();
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.sytalin.engine.iapi.QInternalMatrix.MatrixListener#willRemoveFromModel(com.sytalin.engine.iapi.QInternalMatrix,
    * com.sytalin.engine.iapi.QInternalModel)
    */
   @Override
   public void willRemoveFromModel(QInternalMatrix sender, QInternalModel model)
   {
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.sytalin.engine.iapi.QInternalMatrix.MatrixListener#didRemoveFromModel(com.sytalin.engine.iapi.QInternalMatrix,
    * com.sytalin.engine.iapi.QInternalModel)
    */
   @Override
   public void didRemoveFromModel(QInternalMatrix sender, QInternalModel model)
   {
      // When the whole matrix leaves its model, each category gets the same cleanup as an
      // individual removal; the continue keeps a data item category from also being handled as
      // quantized.
      for (QCategory category : sender.getCategories())
      {
         if (category.getInterface(QDataItemCategory.class) != null)
         {
            handleDataItemCategoryDidRemove(category);
            continue;
         }

         if (category.getInterface(QQuantizedCategory.class) != null)
         {
            handleQuantizedCategoryDidRemove(category);
         }
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.sytalin.engine.iapi.QInternalMatrix.MatrixListener#tableDeactivated(com.sytalin.engine.iapi.QInternalMatrix)
    */
   @Override
   public void tableDeactivated(QInternalMatrix sender)
   {
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.sytalin.engine.iapi.QInternalMatrix.MatrixListener#willAddToModel(com.sytalin.engine.iapi.QInternalMatrix,
    * com.sytalin.engine.iapi.QInternalModel)
    */
   @Override
   public void willAddToModel(QInternalMatrix sender, QInternalModel model)
   {
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.sytalin.engine.iapi.QInternalMatrix.MatrixListener#didAddToModel(com.sytalin.engine.iapi.QInternalMatrix,
    * com.sytalin.engine.iapi.QInternalModel)
    */
   @Override
   public void didAddToModel(QInternalMatrix sender, QInternalModel model)
   {
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.sytalin.engine.iapi.QInternalMatrix.MatrixListener#timelineDidModify(com.sytalin.engine.iapi.QInternalMatrix)
    */
   @Override
   public void timelineDidModify(QInternalMatrix sender)
   {
   }

   @Override
   public void didReplaceCategory(QMatrix matrix, QCategory oldCategory, QCategory newCategory, boolean sameSize)
   {
      // The replacement is over, so the flag is cleared before the handlers run; isLinking is
      // still needed by handleDidReplaceQuantizedCategory and is cleared only at the end.
      ValueChange.post(inReplaceCategory, false, v -> inReplaceCategory = v);
      
      // Either side counts: old-only means a quantized category was swapped out, new-only means
      // one was swapped in.
      if (oldCategory.getInterface(QQuantizedCategory.class) != null || 
         newCategory.getInterface(QQuantizedCategory.class) != null)
      {
         handleDidReplaceQuantizedCategory(matrix, oldCategory, newCategory);
      }
      
      if (newCategory.getInterface(QDataItemCategory.class) != null)
      {
         handleDidReplaceDataItemCategory(newCategory);
      }
      
      // Cleared last because handleDidReplaceQuantizedCategory branches on it.
      ValueChange.post(isLinking, false, v -> isLinking = v);
   }

   /**
    * Unlinks the new data item category from each source its items' fields refer to that is not
    * the source of some matrix holding the category. For example, if the category sits in matrices
    * over sources A and B and its items summarize fields of A and C, only C is unlinked.
    */
   private void handleDidReplaceDataItemCategory(QCategory newCategory)
   {
      QDataItemCategory itemCat = newCategory.getInterface(QDataItemCategory.class);
      // Collects the data source of each matrix that now holds the category.
      Set<IAggregatedDataSource> sourceAttachedToCategory = newCategory.getMatrices().stream().map(m -> m.getInterface(QAggregationMatrix.class).getDataSource()).collect(Collectors.toSet());
      
      Set<IAggregatedDataSource> sourcesToUnlinkFrom = new HashSet<>();
      
      for (QItem item : newCategory.getItems())
      {
         List<SummarizedField> fields = item.get(Properties.DATA_ITEM_FIELDS_PROPERTY);
         // Items without a fields property contribute no sources.
         if (fields == null) continue;
         
         fields.stream().map(f -> f.getField().getSource()).filter(s -> !sourceAttachedToCategory.contains(s)).forEach(sourcesToUnlinkFrom::add);
      }
      
      // Collecting into a set first means each source is unlinked once even if many items refer to
      // it.
      sourcesToUnlinkFrom.stream().forEach(itemCat::unlink);
   }

   /**
    * Repairs secondary-field mappings and source links after a quantized category is swapped in or
    * out, then schedules a dimension refresh for a new quantized category. While linking it may
    * offer a rendezvous or bind a secondary field by name. Otherwise it tries to carry the old
    * category's secondary field over to the new one, and falls back to unlinking.
    */
   private void handleDidReplaceQuantizedCategory(QMatrix matrix, QCategory oldCategory, QCategory newCategory)
   {
      // Maps each category to the secondary field bound to it in this matrix; it may be null when
      // nothing was recorded.
      Map<QCategory, IAggregationField> secondaryFieldsMap = matrix.get(Properties.SECONDARY_FIELDS_PROPERTY);
      
      // Either side is null when that category is not quantized; the casts expect
      // QuantizedCategory as the implementation.
      QuantizedCategory oldQCat = (QuantizedCategory) oldCategory.getInterface(QQuantizedCategory.class);
      QuantizedCategory qCat = (QuantizedCategory) newCategory.getInterface(QQuantizedCategory.class);
      
      if (isLinking)
      {
         //swapping quantized categories while linking.
         if (oldQCat == null)
         {
            // oldQCat being null means qCat is non-null here, since this method runs only when one
            // side is quantized; a prompt is offered only when this matrix has a source and the
            // new category's source differs from it.
            if (aMatrix.getDataSource() != null && qCat.getDataSource() != aMatrix.getDataSource())
            {
               promptUserToRendezvous(qCat);
            }
         }
         else
         {
            //remove old category fields
            if (secondaryFieldsMap != null)
            {
               // Drops the stale mapping keyed by the outgoing category.
               secondaryFieldsMap.remove(oldQCat.getCategory());
            }

            if (qCat == null)
            {
               //newCategory is not a quantized category. unlink the category from the data source if we have no other
               //links to that data source
               if (!isQuantizedCategoryInAnyLinkedMatrix(oldQCat))
               {
                  // The old source link is kept while any matrix holding the old category still
                  // draws from that source.
                  oldQCat.unlink(oldQCat.getDataSource());
               }
            }
            else
            {
               // A new category from another source gets a secondary field bound directly when
               // this matrix's source has a same-named field that can rendezvous with it, without
               // the handler prompt used in promptUserToRendezvous.
               if (qCat.getDataSource() != aMatrix.getDataSource())
               {                      
                  IAggregationField fld = findField(qCat.getQuantizedField().getField());
                  if (fld != null)
                  {
                     qCat.addSecondaryField(aMatrix.getMatrix(), fld);
                  }
               }
            }
         }
      }
      else
      {
         // remove returns the field that was bound to the old category, or null, and also clears
         // that entry.
         IAggregationField oldFld = secondaryFieldsMap == null ? null : secondaryFieldsMap.remove(oldCategory);
         
         if (oldFld != null && qCat != null)
         {
            //try to pull the field info along                      
            Optional<QuantizedField> mappedField = AggregationUtils.mapQuantizedField(qCat.getQuantizedField(), oldFld);
            // If the old secondary field maps onto the new category's quantized field, that
            // mapping is installed; otherwise the new category is unlinked instead.
            mappedField.ifPresent(qf -> qCat.setQuantizedField(qf, false));
            if (!mappedField.isPresent())
            {
               qCat.unlink();
            }
         }
         else
         {               
            // With no field carried over, a new category from a foreign source is unlinked from
            // that source, and the old category is unlinked from its own source once no
            // aggregation matrix holding it uses that source.
            if (qCat != null && qCat.getDataSource() != aMatrix.getDataSource())
            {
               qCat.unlink(qCat.getDataSource());
            }
            
            if (oldQCat != null &&
               oldCategory.getMatrices().stream().map(QAggregationMatrix::getAggregationMatrix).
               noneMatch(am -> am.getDataSource() == oldQCat.getDataSource()))
            {
               oldQCat.unlink(oldQCat.getDataSource());
            }
         }
      }

      //for updating dimension category value's changed in the replace category
      QQuantizedCategory qc = newCategory.getInterface(QQuantizedCategory.class);
      if (qc != null)
      {
         // Deferred to the end of the transaction so values changed by the replacement are picked
         // up together.
         aMatrix.autoUpdateDimensionAtEndOfTransaction(qc);
      }
   }

   /**
    * Returns the field in this matrix's source table with the same name as the given field, only
    * if the two can rendezvous. It returns null when the matrix has no source, the table lacks
    * that name, or the fields are incompatible.
    */
   private IAggregationField findField(IAggregationField field)
   {
      if (aMatrix.getDataSource() != null)
      {                  
         IAggregationField otherField = aMatrix.getDataSource().getTable().getField(field.getName());
         if (otherField != null && AggregationUtils.canRendezvousFields(field, otherField))
         {
            return otherField;
         }
      }
      return null;
   }

   /**
    * True when some aggregation matrix holding the category draws from the same data source as the
    * category itself.
    */
   private boolean isQuantizedCategoryInAnyLinkedMatrix(QQuantizedCategory qCat)
   {
      return qCat.getCategory().getMatrices().stream().map(QAggregationMatrix::getAggregationMatrix).
         anyMatch(am -> qCat.getDataSource() == am.getDataSource());
   }
   
   @Override
   public void willReplaceCategory(QMatrix matrix, QCategory oldCategory, QCategory newCategory, boolean sameSize)
   {
      ValueChange.post(inReplaceCategory, true, v -> inReplaceCategory = v);
      // Decided before the swap from the incoming category's current matrices: an empty list means
      // the category is not yet in any matrix.
      ValueChange.post(isLinking, !newCategory.getMatrices().isEmpty(), v -> isLinking = v);
   }

   /**
    * Returns the axis at which the category should actually go in; only the quantized path changes
    * it, when it first removes the All Rows category.
    */
   @Override
   public int categoryWillAdd(QMatrix sender, QCategory category, int axis)
   {
      // Reset on every add so a value left by an earlier data item add cannot reach categoryDidAdd
      // for a different category.
      needsUpdate = false;
      QDataItemCategory dataItemCategory = category.getInterface(QDataItemCategory.class);
      if (dataItemCategory != null)
      {
         handleDataItemCategoryWillAdd(category, dataItemCategory);
      }
      else
      {
         QQuantizedCategory qCat = category.getInterface(QQuantizedCategory.class);
         if (qCat != null)
         {
            return handleQuantizedCategoryWillAdd(qCat, axis);
         }
      }
      return axis;
   }

   @Override
   public void categoryDidAdd(QMatrix sender, QCategory category, int axis)
   {
      QDataItemCategory dataItemCategory = category.getInterface(QDataItemCategory.class);
      if (dataItemCategory != null)
      {
         handleDataItemCategoryDidAdd(category, dataItemCategory);
      }
      else if (category.getInterface(QQuantizedCategory.class) != null)
      {
         handleQuantizedCategoryDidAdd(category);
      }
      else if (category.getInterface(QImportHistoryCategory.class) != null)
      {
         QImportHistoryCategory hCat = category.getInterface(QImportHistoryCategory.class);
         // A history category only counts when it belongs to this matrix's data source.
         if (aMatrix.getDataSource() != null && hCat.getDataSource() == aMatrix.getDataSource())
         {
            aMatrix.notifyUseHistoryCategoryChanged(true);
         }
      }
   }

   @Override
   public void categoryDidRemove(QMatrix sender, QCategory category, int axis)
   {
      if (category.getInterface(QDataItemCategory.class) != null)
      {
         handleDataItemCategoryDidRemove(category);
      }
      else if (category.getInterface(QQuantizedCategory.class) != null)
      {
         handleQuantizedCategoryDidRemove(category);
      }
      else if (category.getInterface(QImportHistoryCategory.class) != null)
      {
         // Removal always reports false, without the source check used when adding.
         aMatrix.notifyUseHistoryCategoryChanged(false);
      }
   }

   /**
    * Decides whether adding a category skips the automatic dimension update, and the order of
    * checks matters. A hidden item category suppresses when not linking. This matrix's own import
    * category never suppresses. A category shared with other matrices is updated when this matrix
    * has a qualifier or another data item category. Otherwise the answer is isLinking, so a shared
    * quantized import category with neither, added while linking, returns true.
    */
   private boolean suppressUpdateForCategoryAdd(QCategory category)
   {
      if (category.getInterface(QDataItemCategory.class) != null)
      {
         //Suppress the update for data items
         if (!isLinking && aMatrix.getImportOptions().isHideItemCategory())
         {
            return true;
         }

         //Never suppress the update for the data import category
         QDataItemCategory itemCat = category.getInterface(QDataItemCategory.class);
         if (itemCat.isDataImportCategoryInMatrix(aMatrix))
         {
            return false;
         }
      }

      if (category.getMatrices().stream().anyMatch(t -> t != getMatrix()))
      {
         //category is shared with other matrices. update if this matrix has a qualifier or another data item category
         if (aMatrix.getQualifier() != null)
         {
            return false;
         }
         for (QCategory cat : getMatrix().getCategories())
         {
            if (cat != category && cat.getInterface(QDataItemCategory.class) != null)
            {
               return false;
            }
         }
      }
      
      return isLinking;
   }

   /**
    * Clears input and dirty cells before commit when the removed category held data items, unless
    * the matrix has exactly one data item and hides its item category. It then unlinks the
    * category from this matrix's source if it is no longer this matrix's data item category and no
    * matrix still holding it uses that source.
    */
   protected void handleDataItemCategoryDidRemove(QCategory category)
   {
      QDataItemCategory dataItemCat = category.getInterface(QDataItemCategory.class);
      
      // Only the first item decides whether the category consists of data items.
      if (QDataItem.isDataItem(category.getItemAt(0)))
      {
         if (aMatrix.getDataItems().size() != 1 || !aMatrix.getImportOptions().isHideItemCategory())
         {
            aMatrix.performBeforeCommit(new VoidOperation()
            {
               @Override
               public void execute()
               {
                  QMatrix matrix = getMatrix();
                  // The matrix may have left its model by commit time, in which case nothing is
                  // cleared.
                  if (matrix.getModel() != null)
                  {
                     // Calculation is stopped while the cells are cleared and restarted
                     // afterwards.
                     matrix.getModel().stopCalculation();
                     matrix.clearAllInputCells();
                     matrix.getInterface(IHasTrackedCells.class).clearDirtyCells();
   
                     matrix.getModel().startCalculation();
                  }
               }
            });
         }
      }

      if (!category.getMatrices().isEmpty())
      {
         // If this matrix still reports the category as its data item category, the link is kept.
         if (!aMatrix.getDataItemCategory(true).filter(ds -> category.equals(ds.getCategory())).isPresent())
         {                                    
            IAggregatedDataSource source = aMatrix.getDataSource();
            boolean unlink = category.getMatrices().stream().
               map(m -> m.getInterface(QAggregationMatrix.class).getDataSource()).
               noneMatch(ds -> ds == source);
            
            if (unlink)
            {
               dataItemCat.unlink(source);
            }
         }
      }

      aMatrix.notifyIsUpdatableMayHaveChanged();
   }

   /**
    * Checks only the first data item's field; if canAddField rejects it, the
    * AggregatorAddFieldException is thrown from the will-callback, before the category is added.
    * Otherwise it records whether a later update is needed, which requires a data source.
    */
   protected void handleDataItemCategoryWillAdd(QCategory category, QDataItemCategory dataItemCategory)
   {
      IAggregatedDataSource source = aMatrix.getDataSource();
   
      if (dataItemCategory.hasDataItems(aMatrix) && !aMatrix.canAddField(dataItemCategory.getDataItems(aMatrix).get(0).getField().getField()))
      {
         throw new AggregatorAddFieldException(MessageFormat.format(Messages.getString("AggregationMatrix_NoDropErrorMsg1"), //$NON-NLS-1$
                        category.getName(), getMatrix().getName()));
      }
      
      needsUpdate = source != null;
   }

   protected void handleDataItemCategoryDidAdd(QCategory category, QDataItemCategory itemCategory)
   {
      // A category with no data items for this matrix yet has its fields matched against this
      // matrix's source.
      if (!itemCategory.hasDataItems(aMatrix))
      {
         DataItemCategory.attemptToRendezvousFields(aMatrix, itemCategory);
      }

      aMatrix.updateAutoUpdateStatus();
      // An update is scheduled only when it is not suppressed and the preceding categoryWillAdd
      // found a data source.
      if (!suppressUpdateForCategoryAdd(category))
      {
         if (needsUpdate)
         {
            aMatrix.autoUpdateDimensionAtEndOfTransaction(null);
         }
      }
      
      aMatrix.notifyIsUpdatableMayHaveChanged();
   }

   /**
    * Removing the row category turns off auto-include of all rows. Removing any other quantized
    * category rebuilds all rows, unless the matrix is removing the All Rows category itself or has
    * no model.
    */
   protected void handleQuantizedCategoryDidRemove(QCategory category)
   {
      QQuantizedCategory qCat = category.getInterface(QQuantizedCategory.class);
      if (!aMatrix.isUpdatingAllRows && getMatrix().getModel() != null)
      {
         if (aMatrix.isRowCategory(qCat))
         {
            ValueChange.post(getMatrix().get(AggregationMatrix.AUTO_INCLUDE_ALL_ROWS_PROPERTY), 
               false, v -> getMatrix().set(AggregationMatrix.AUTO_INCLUDE_ALL_ROWS_PROPERTY, v));
            aMatrix.notifyIncludeAllRowsChanged(false);
         }
         else
         {
            aMatrix.updateAllRows();
         }
      }

      // During a replacement these steps are left to handleDidReplaceQuantizedCategory.
      if (!inReplaceCategory)
      {         
         ((QuantizedCategory)qCat).removeSecondaryField(aMatrix);

         if (!category.getMatrices().isEmpty())
         {
            IAggregatedDataSource source = qCat.getDataSource();
            boolean unlink = category.getMatrices().stream().
               map(m -> m.getInterface(QAggregationMatrix.class).getDataSource()).
               noneMatch(ds -> ds == source);
            // If no remaining matrix uses the category's source, the category is unlinked and the
            // refresh is scheduled with no category given; otherwise the refresh is scheduled for
            // this category.
            if (unlink)
            {
               qCat.unlink(source);
               aMatrix.autoUpdateDimensionAtEndOfTransaction(null);
            }
            else
            {
               aMatrix.autoUpdateDimensionAtEndOfTransaction(qCat);
            }
         }
         else
         {
            aMatrix.autoUpdateDimensionAtEndOfTransaction(null);
         }
         
         aMatrix.notifyIsUpdatableMayHaveChanged();
      }
   }

   /**
    * Returns the possibly shifted insertion axis. For example, with the row category at axis 0 and
    * a new import category requested at axis 2, the row category is removed first, so the axes
    * after it shift down and 2 becomes 1. With the row category at axis 3, the answer stays 2.
    */
   protected int handleQuantizedCategoryWillAdd(QQuantizedCategory qCat, int axis)
   {
      if (aMatrix.isRowCategory(qCat))
      {
         ValueChange.post(getMatrix().get(AggregationMatrix.AUTO_INCLUDE_ALL_ROWS_PROPERTY), true, v -> getMatrix().set(AggregationMatrix.AUTO_INCLUDE_ALL_ROWS_PROPERTY, v));
      }
      
      else if (!inReplaceCategory)
      {
         if (aMatrix.getDataSource() == null)
         {
            // With no source on this matrix, a category that is in no matrix is fully unlinked.
            if (qCat.getCategory().getMatrices().isEmpty())
            {
               qCat.unlink();
            }
         }
         else
         {
            if (aMatrix.getDataSource() != qCat.getDataSource())
            {                      
               promptUserToRendezvous(qCat);
            }
         }
         
         //discard All Rows category if adding a data import category
         if (qCat.isDataImportCategoryInMatrix(aMatrix))
         {
            // Every quantized category except the All Rows one.
            List<QQuantizedCategory> existingCats = aMatrix.getQuantizedCategories().stream().
               filter(c -> !(c instanceof QInternalAllRowsCategory)).
               collect(Collectors.toList());
            
            if (!existingCats.isEmpty())
            {            
               QInternalModelDocument doc = QInternalModelDocumentApplication.cFactory.getInstance().getDocumentForModel(getMatrix().getModel());
               if (doc != null)
               {
                  IUserDelegate delegate = doc.getDelegate();
   
                  // Asks for confirmation when a primary-key category is already present, or when
                  // the new category's own field is a primary key. Answering No throws
                  // OperationCanceledException and cancels the add. No question is asked when no
                  // document is found for the model.
                  if (existingCats.stream().
                     map(c -> c.getCategory().getInterface(QPrimaryKeyCategory.class)).
                     anyMatch(Objects::nonNull))
                  {
                     if (delegate.confirm(Messages.getString("AggregationMatrix_AddingCategorySparsityWarning"),
                        Messages.getString("AggregationMatrix_SparsityWarningTitle"), false) == ReturnState.State.No)
                     {
                        throw new OperationCanceledException();
                     }
                  }
                  else if (qCat.getQuantizedField().getField().isPrimaryKey())
                  {
                     if (delegate.confirm(Messages.getString("AggregationMatrix_AddingPrimaryKeySparsityWarning"),
                        Messages.getString("AggregationMatrix_SparsityWarningTitle"), false) == ReturnState.State.No)
                     {
                        throw new OperationCanceledException();
                     }
                  }
               }
            }
            
            if (aMatrix.isAutoIncludeAllRows() && aMatrix.getRowCategory() != null)
            {               
               // Marks the All Rows removal so the quantized did-remove and did-add handlers skip
               // updateAllRows while it happens.
               aMatrix.isUpdatingAllRows = true;
   
               QCategory rowCategory = aMatrix.getRowCategory().getCategory();
               int rowCategoryLocation = aMatrix.getMatrix().getAxisOf(rowCategory);
               CurrentSession.performInsecurely((VoidOperation) () -> aMatrix.getMatrix().removeCategory(rowCategory));
               // Removing a category before the target axis moves the target down by one.
               return rowCategoryLocation < axis ? axis - 1 : axis;
            }
         }
      }
      return axis;
   }

   /**
    * Offers to bind a matching field from this matrix's source as the category's secondary field.
    * It needs a same-named compatible field, rendezvous support on the category and a handler in
    * the thread context. The handler's shouldAddSecondaryField answer decides, and without a
    * handler nothing is added.
    */
   protected void promptUserToRendezvous(QQuantizedCategory qCat)
   {
      IAggregationField fld = findField(qCat.getQuantizedField().getField());
      if (fld != null && AggregationUtils.supportsRendezvousOfFields(qCat) )
      {
         IQuantizedFieldRendezvousHandler handler = 
            (IQuantizedFieldRendezvousHandler) XThreadContext.cInstance.getContextObject(IQuantizedFieldRendezvousHandler.class);
         if (handler != null && handler.shouldAddSecondaryField(aMatrix, fld, qCat.getCategory()))
         {
            ((QuantizedCategory)qCat).addSecondaryField(aMatrix.getMatrix(), fld);
         }
      }
   }

   /**
    * Only a category that is this matrix's data import category triggers any work.
    */
   protected void handleQuantizedCategoryDidAdd(QCategory category)
   {
      QQuantizedCategory qCat = category.getInterface(QQuantizedCategory.class);
      if (qCat.isDataImportCategoryInMatrix(aMatrix))
      {
         if (!aMatrix.isUpdatingAllRows)
         {
            aMatrix.updateAllRows();
         }
         
         aMatrix.updateAutoUpdateStatus();
         
         if (!suppressUpdateForCategoryAdd(category))
         {
            aMatrix.autoUpdateDimensionAtEndOfTransaction(qCat);
         }
         
         aMatrix.notifyIsUpdatableMayHaveChanged();
      }
   }
   
   /**
    * Only qualifier term changes matter. An incompatible new qualifier throws before
    * qualifierChanged runs, so the matrix never sees it, and a null new value is passed on
    * unchecked.
    */
   @SuppressWarnings("unchecked")
   @Override
   public <T extends IPropertyObject.Mutable, V> void propertyDidChange(T object, XProperty<? super T, V> property, V oldValue, V newValue)
   {
      if (property == AggregationMatrix.cQualifierTermProperty)
      {
         if (newValue != null && !canAddQualifier((XQualifierTerm) newValue))
         {
            throw new AggregatorAddFieldException(MessageFormat.format(Messages.getString("AggregationMatrix_NoDropErrorMsg3"), //$NON-NLS-1$ 
                     getMatrix().getName()));
         }
         aMatrix.qualifierChanged((XQualifierTerm) oldValue, (XQualifierTerm) newValue);
      }
   }

   /**
    * A comparator term contributes only the fields that appear directly as its arguments; any
    * other term has its fields collected by gatherFields. The term is accepted only if every
    * collected field passes canAddField, so a term with no fields is accepted.
    */
   private boolean canAddQualifier(XQualifierTerm term)
   {
      Set<IAggregationField> fields = new HashSet<IAggregationField>();
      if (term instanceof XComparatorQualifierTerm)
      {
         for (XQualifierExpression expression : ((XComparatorQualifierTerm) term).getArguments())
         {
            if (expression instanceof XQualifierExpression.Field)
            {
               fields.add(((XQualifierExpression.Field) expression).getField());
            }
         }
      }
      else
      {
         aMatrix.gatherFields(fields, term);
      }

      for (IAggregationField field : fields)
      {
         if (!aMatrix.canAddField(field))
         {
            return false;
         }
      }
      return true;
   }

   /**
    * Handles the new items from offset to offset + count - 1; for example, offset 3 and count 2
    * checks items 3 and 4. Each data item is rejected if its field cannot be added, and its field
    * is rebound to this matrix's source if it refers to another source. All surviving data items
    * are then queued for one data update before commit.
    */
   @Override
   public void itemsDidAdd(QMatrix sender, QCategory category, int offset, int count)
   {
      QDataItemCategory dataItemCategory = category.getInterface(QDataItemCategory.class);
      if (dataItemCategory != null)
      {
         List<QDataItem> itemsToUpdate = new ArrayList<QDataItem>();
         for (int ct = offset; ct < offset + count; ct++)
         {
            // Items that are not data items for this matrix come back null and are skipped.
            QDataItem dataItem = QDataItem.getDataItem(dataItemCategory.getCategory().getItemAt(ct), sender);
            if (dataItem == null)
            {
               continue;
            }

            SummarizedField sf = dataItem.getField();
            if (!aMatrix.canAddField(sf.getField()))
            {
               throw new AggregatorAddFieldException(MessageFormat.format(Messages.getString("AggregationMatrix_NoDropErrorMsg4"), //$NON-NLS-1$
                                dataItem.getItem().getName(), getMatrix().getName()));
            }
            
            if (!dataItem.referencesDataSource(aMatrix.getDataSource()))
            {
               // The field is resolved against this matrix's source and the summarizer is kept.
               sf = new SummarizedField(aMatrix.getDataSource().resolveField(sf.getField()), sf.getSummarizer());
               dataItem.setField(sf, false);
            }
            
            itemsToUpdate.add(dataItem);
         }
         
         // One deferred update covers the whole batch; nothing is scheduled when no data items
         // were added.
         if (itemsToUpdate.size() > 0)
         {
            aMatrix.performBeforeCommit(() -> aMatrix.autoUpdateData(itemsToUpdate));
         }
      }
   }
}
