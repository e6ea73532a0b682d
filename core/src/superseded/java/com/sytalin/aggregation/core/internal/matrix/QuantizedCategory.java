/*
 * Wraps an engine category whose items mirror the distinct values a quantized field yields, and
 * keeps those items in step with the data. The field is stored as a property on the category
 * itself, so the Factory, the Adapter and every wrapper find the same state through it.
 * setQuantizedField stores a new field; update then fetches the unique values under the combined
 * qualifiers of the aggregation matrices using the category and merges them into the existing
 * items. Items are reused by their stored value, and placeholder items cover the too-many,
 * no-match and all-values cases. A shared listener flags items renamed by hand so that update
 * keeps their names.
 */
package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.api.AggregatorOperationFailedException;
import com.sytalin.aggregation.core.api.AggregatorRuntimeException;
import com.sytalin.aggregation.core.api.AggregatorTooManyRowsException;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.QuantizedValues;
import com.sytalin.aggregation.core.api.XDataNavPreferences;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.core.api.qualifier.XLogicalQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QNode;
import com.sytalin.engine.iapi.QInternalCategory;
import com.sytalin.engine.iapi.QInternalItem;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.subx.general.core.api.OperationCanceledException;
import com.subx.general.core.api.adaptable.IAdapter;
import com.subx.general.core.api.permission.PermissionException;
import com.subx.general.core.api.progress.ThreadProgressManager;
import com.subx.general.core.api.property.XAnonymousProperty;
import com.subx.general.core.iapi.Printf;
import com.subx.general.core.iapi.collection.CollectionUtilities;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QuantizedCategory implements QQuantizedCategory
{
   /**
    * Set by setQuantizedField when the new quantizer is not equivalent to the old one. update
    * reads it to discard the old items instead of merging them, and resets it in its finally
    * block.
    */
   private transient boolean quantizerChanged = false;
   public static class Factory implements QQuantizedCategory.Factory
   {
      @Override
      public QQuantizedCategory create(QuantizedField iQuantizedField)
      {
         // Builds a fresh category named after the field, holding only a placeholder item keyed
         // "__NONE__" whose name asks for an update; no values are fetched until update runs.
         QInternalCategory lCategory = QInternalCategory.cFactory.create();
         lCategory.setName(iQuantizedField.getLabel());
         QInternalItem lItem = lCategory.createChildItem();
         lItem.set(Properties.cQuantizedItemValueProperty, "__NONE__");
         lItem.forceName(Messages.getString("QuantizedCategory_NeedsUpdate"));
         lCategory.set(Properties.cQuantizedCategoryStateProperty, iQuantizedField);
         return new QuantizedCategory(lCategory);
      }
   }

   public static class Adapter implements IAdapter
   {
      /**
       * Returns the category only when it carries the quantized field property, which marks it as
       * quantized; any other object yields null.
       */
      private QInternalCategory getCategory(Object iObject)
      {
         if (iObject instanceof QInternalCategory)
         {
            QInternalCategory lCategory = (QInternalCategory) iObject;
            if (lCategory.get(Properties.cQuantizedCategoryStateProperty) != null)
               return lCategory;
         }
         return null;
      }

      @Override
      public <T> T adapt(Object objectToAdapt, Class<T> typeToAdaptTo)
      {
         // Succeeds for requests of QuantizedCategory or any supertype of it, wrapping the
         // category in a new instance on each call.
         if (typeToAdaptTo.isAssignableFrom(QuantizedCategory.class))
         {
            QInternalCategory lCategory = getCategory(objectToAdapt);
            if (lCategory != null)
               return typeToAdaptTo.cast(new QuantizedCategory(lCategory));
         }
         return null;
      }

      @Override
      public Set<Class<?>> getAllInterfaces(Object objectToAdapt)
      {
         if (getCategory(objectToAdapt) != null)
            return CollectionUtilities.singleton((Class<?>) QuantizedCategory.class);
         return Collections.emptySet();
      }
   }

   /**
    * Registers the shared rename listener so that manual renames of this category's items are
    * flagged for update.
    */
   private QuantizedCategory(QInternalCategory iCategory)
   {
      category = iCategory;
      category.addListener(itemNameListener);
   }

   @Override
   public QInternalCategory getCategory()
   {
      return category;
   }

   @Override
   public QuantizedField getQuantizedField()
   {
      return category.get(Properties.cQuantizedCategoryStateProperty);
   }

   @Override
   public boolean canSetQuantizedField()
   {
      // Matrices that do not offer QAggregationMatrix are ignored, so a category used by no
      // aggregation matrix can always be set.
      for (QInternalMatrix lMatrix : category.getMatrices())
      {
         QAggregationMatrix lAgg = lMatrix.getInterface(QAggregationMatrix.class);
         if (lAgg != null && !lAgg.canModifyAggregation())
            return false;
      }
      return true;
   }

   @Override
   public void setQuantizedField(QuantizedField iField)
   {
      if (!canSetQuantizedField())
         throw new PermissionException(Printf.format(Messages.getString("QuantizedCategory_PermissionDeniedMsg"), category));
      QuantizedField lOldField = category.get(Properties.cQuantizedCategoryStateProperty);
      // With no previous field the flag keeps its current value; otherwise it records whether the
      // quantizer differs enough that the old items cannot be reused.
      if (lOldField != null)
         quantizerChanged = !lOldField.getQuantizer().isEquivalent(iField.getQuantizer());
      category.set(Properties.cQuantizedCategoryStateProperty, iField);
      // The label becomes the name only if the category accepts it; the field is stored either
      // way.
      if (category.canSetName(iField.getLabel()))
         category.setName(iField.getLabel());
      // Runs before the matrices are notified, so they see the refreshed items; update also
      // consumes and resets quantizerChanged.
      update();
      for (QInternalMatrix lMatrix : category.getMatrices())
      {
         QAggregationMatrix lAgg = lMatrix.getInterface(QAggregationMatrix.class);
         if (lAgg != null)
            ((AggregationMatrix)lAgg).quantizedFieldChanged(this);
      }
   }

   @Override
   public boolean isCaseSensitive()
   {
      return caseSensitive;
   }

   @Override
   public boolean canUpdate()
   {
      // Same rule as canSetQuantizedField, but asks each aggregation matrix whether it allows
      // updates.
      for (QInternalMatrix lMatrix : category.getMatrices())
      {
         QAggregationMatrix lAgg = lMatrix.getInterface(QAggregationMatrix.class);
         if (lAgg != null && !lAgg.canUpdate())
            return false;
      }
      return true;
   }

   @Override
   public void update()
   {
      if (!canUpdate())
         throw new PermissionException(Printf.format(Messages.getString("QuantizedCategory_UpdatePermissionDeniedMsg"),
            category.getName()));
      ThreadProgressManager.getCurrent().update(
         Printf.format(Messages.getString("QuantizedCategory_UpdatingMessage"), category.getName()));
      // Calculation is suspended while items are added and removed; the finally block restarts it
      // on every exit, including exceptions.
      category.getModel().stopCalculation();
      try
      {
         final QuantizedField lField = getQuantizedField();
         QuantizedValues lQuantizedValues;
         boolean lTooManyValues = false;
         try
         {
            ThreadProgressManager.getCurrent().checkCanceled();
            XQualifierTerm lQualifier = null;
            XLogicalQualifierTerm lLogical = null;
            // Combines the matrices' qualifiers so that one fetch covers them all. The first is
            // kept as is; a second, non-equivalent one turns it into an Or of both; later ones
            // join that Or unless they are equivalent to a term already in it. For qualifiers A,
            // A, B, C this gives Or(A, B, C), and matrices without a qualifier add nothing.
            for (QInternalMatrix lMatrix : category.getMatrices())
            {
               QAggregationMatrix lAgg = lMatrix.getInterface(QAggregationMatrix.class);
               if (lAgg == null)
                  continue;
               XQualifierTerm lCurQualifier = lAgg.getQualifier();
               if (lCurQualifier == null)
                  continue;
               if (lQualifier == null)
                  lQualifier = lCurQualifier;
               else if (lLogical != null)
               {
                  boolean lEq = false;
                  for (XQualifierTerm lTerm : lLogical.getTerms())
                     lEq = lEq || lTerm.isEquivalentTree(lCurQualifier);
                  if (!lEq)
                     lLogical.addTerm(lCurQualifier);
               }
               else if (!lQualifier.isEquivalentTree(lCurQualifier))
               {
                  lLogical = XLogicalQualifierTerm.cFactory.create();
                  lLogical.setType(XLogicalQualifierTerm.Type.Or);
                  lLogical.addTerm(lQualifier);
                  lLogical.addTerm(lCurQualifier);
                  lQualifier = lLogical;
               }
            }
            // The unique-items limit from preferences is passed to the fetch as its maximum.
            final int lMaxUniqueValues = XDataNavPreferences.cFactory.getPreferences().getUniqueItemsLimit();
            final XQualifierTerm lQualifier2 = lQualifier;
            // doPrivileged runs the fetch with this code's own access rights rather than those of
            // its callers.
            lQuantizedValues = AccessController.doPrivileged(new PrivilegedAction<QuantizedValues>()
            {
               @Override
               public QuantizedValues run()
               {
                  return lField.getField().getUniqueValues(lField.getQuantizer(), lQualifier2, lMaxUniqueValues);
               }
            });
            caseSensitive = lQuantizedValues.isCaseSensitive();
         }
         catch (OperationCanceledException oce)
         {
            // Cancellation is rethrown unchanged rather than being handled like a failed fetch.
            throw oce;
         }
         catch (AggregatorTooManyRowsException e)
         {
            // Too many rows is not treated as an error: it leaves no values and selects the single
            // too-many placeholder, while caseSensitive keeps its previous value.
            lQuantizedValues = null;
            lTooManyValues = true;
         }
         // Indexes existing items by their stored value. Items without a value are left out of the
         // map, so the final removal never touches them.
         Map<Object, QInternalItem> lItems = CollectionUtilities.createHashMap(category.getItemCount());
         for (QInternalItem lItem : category.getItems())
         {
            Object lValue = lItem.get(Properties.cQuantizedItemValueProperty);
            if (lValue != null)
               lItems.put(lValue, lItem);
         }
         QInternalItem lBogusItem = null;
         // When the quantizer changed and more than one keyed item exists, all of them are removed
         // up front so that none is reused. An unkeyed item is first inserted at index 0, so the
         // category keeps a child during the removal; it is removed at the end.
         if (quantizerChanged && lItems.size() > 1)
         {
            lBogusItem = QInternalItem.cFactory.create();
            category.addChildNodes(0, CollectionUtilities.singletonList(lBogusItem));
            removeExistingItems(lItems);
            lItems.clear();
         }
         int lInsertPosition = 0;
         List<QInternalItem> lNewItems = CollectionUtilities.createArrayList();
         // Exactly one of three branches fills the category: the too-many placeholder, the fetched
         // values, or the no-matches placeholder.
         if (lTooManyValues)
         {
            QInternalItem lSpecialItem = lItems.remove("__TOO_MANY__");
            if (lSpecialItem == null)
            {
               lSpecialItem = category.createChildItem();
               lSpecialItem.set(Properties.cQuantizedItemValueProperty, "__TOO_MANY__");
            }
            lSpecialItem.forceName("Too many matches");
         }
         else if (lQuantizedValues.getValues().size() > 0)
         {
            boolean lAutoSummarize = lField.isAutoSummarize();
            for (Object lValue : lQuantizedValues.getValues())
            {
               // A null value is keyed as "__NULL__", so its item gets a non-null key that the map
               // lookup can match on the next update.
               Object lUniqueId = lValue != null ? lValue : "__NULL__";
               // Taking a match out of the map marks it as kept; whatever remains in the map
               // afterwards is deleted.
               QInternalItem lItem = lItems.remove(lUniqueId);
               if (lItem != null)
               {
                  // Flush pending new items so they land before this existing item.
                  if (lNewItems.size() > 0)
                  {
                     category.addChildNodes(lInsertPosition, lNewItems);
                     lNewItems.clear();
                  }
                  // New items therefore follow the last matched item in value order. Example:
                  // existing x, y and values w, x, z, y, v. w waits, then goes to index 0 before
                  // x; z goes to index 2 after x; v is appended at 4, giving w, x, z, y, v.
                  lInsertPosition = lItem.getItemIndex() + 1;
                  // Don't rename the item if the name has been changed independently.
                  if (lItem.get(cNodeNameChanged) == null)
                     lItem.forceName(lField.getQuantizer().getQuantizedValueLabel(lField.getField(), lValue));
               }
               else
               {
                  lItem = QInternalItem.cFactory.create();
                  lItem.set(Properties.cQuantizedItemValueProperty, lUniqueId);
                  String lName = lField.getQuantizer().getQuantizedValueLabel(lField.getField(), lValue);
                  // Empty or missing labels fall back to "?" for new items only; reused items are
                  // renamed with the label as returned.
                  if (lName == null || lName.length() == 0)
                     lName = "?";
                  lItem.forceName(lName);
                  lNewItems.add(lItem);
               }
            }
            if (lNewItems.size() > 0)
            {
               category.addChildNodes(lInsertPosition, lNewItems);
               lInsertPosition += lNewItems.size();
               lNewItems.clear();
            }
            // The all-values item is created only if absent. An existing one is kept but not
            // renamed, and taking it out of the map protects it from deletion.
            if (lAutoSummarize)
            {
               QInternalItem lSummaryItem = lItems.remove("__ALL__");
               if (lSummaryItem == null)
               {
                  lSummaryItem = category.createChildItem();
                  lSummaryItem.forceName(Messages.getString("QuantizedCategory_AllName"));
                  lSummaryItem.set(Properties.cQuantizedItemValueProperty, "__ALL__");
               }
            }
         }
         else
         {
            QInternalItem lSpecialItem = lItems.remove("__NONE__");
            if (lSpecialItem == null)
            {
               lSpecialItem = category.createChildItem();
               lSpecialItem.set(Properties.cQuantizedItemValueProperty, "__NONE__");
            }
            lSpecialItem.forceName(Messages.getString("QuantizedCategory_NoMatchesMessage"));
         }
         // Either drops the placeholder, when all old items were already removed, or deletes the
         // old items not claimed above.
         if (lBogusItem != null)
            category.removeChildNode(lBogusItem);
         else
            removeExistingItems(lItems);
      }
      catch (RuntimeException e)
      {
         // Aggregator and cancellation exceptions pass through; any other runtime failure is
         // wrapped with the category name and the cause's message.
         if (e instanceof AggregatorRuntimeException || e instanceof OperationCanceledException)
            throw e;
         else
            throw new AggregatorOperationFailedException(
               Printf.format(Messages.getString("QuantizedCategory_ErrorMsg"), category.getName(), e.getMessage()), e);
      }
      finally
      {
         category.getModel().startCalculation();
         quantizerChanged = false;
      }
   }

   /**
    * Walks the items from the end and deletes each contiguous run whose stored value is a key of
    * the map with one removeChildNodes call; lRemovePosition is the index of the kept item that
    * closes the current run. Example: values A, B, C, D, E with B, C and E left over. E forms a
    * run removed at index 4, D is kept, and B and C are removed together at index 1 when A is
    * reached.
    */
   private void removeExistingItems(Map<Object, QInternalItem> iLeftOverItems)
   {
      // Remove any left-overs.
      int lToRemove = 0;
      int lRemovePosition = category.getItemCount();
      for (int i = category.getItemCount() - 1; i >= 0; i--)
      {
         QInternalItem lItem = category.getItemAt(i);
         Object lValue = lItem.get(Properties.cQuantizedItemValueProperty);
         if (iLeftOverItems.containsKey(lValue))
            lToRemove++;
         else
         {
            // We've found an item that we don't want to remove, so remove all previous items.
            if (lToRemove > 0)
            {
               category.removeChildNodes(lRemovePosition - lToRemove, lToRemove);
               lToRemove = 0;
            }
            lRemovePosition = lItem.getItemIndex();
         }
      }
      // Anything left over at the beginning needs to be removed too.
      if (lToRemove > 0)
         category.removeChildNodes(lRemovePosition - lToRemove, lToRemove);
   }

   @Override
   public boolean canUnlink()
   {
      // Unlinking needs the same permission as changing the field.
      return canSetQuantizedField();
   }

   @Override
   public void unlink()
   {
      if (!canUnlink())
         throw new PermissionException(Printf.format(
            Messages.getString("QuantizedCategory_UnlinkPermissionDeniedMsg"), category.getName()));
      // Clearing the property makes the Adapter stop recognising the category, while its items and
      // their stored values stay in place.
      category.set(Properties.cQuantizedCategoryStateProperty, null);
      category.removeListener(itemNameListener);
   }

   @Override
   public boolean isQuantizedItem(QItem iItem)
   {
      Object lValue = iItem.get(Properties.cQuantizedItemValueProperty);
      // Items for all values and for a null value count as quantized; unkeyed, too-many and
      // no-match items do not.
      if (lValue == null || lValue == "__TOO_MANY__" || lValue == "__NONE__")
         return false;
      else
         return true;
   }

   @Override
   public Object getQuantizedItemValue(QItem iItem)
   {
      Object lValue = iItem.get(Properties.cQuantizedItemValueProperty);
      // Unlike isQuantizedItem, this also maps the all-values item to null. The item for a null
      // value returns its "__NULL__" key as stored.
      if (lValue == null
         || "__TOO_MANY__".equals(lValue) || "__NONE__".equals(lValue) || "__ALL__".equals(lValue))
         return null;
      else
         return lValue;
   }

   QInternalCategory category;
   /**
    * Per-item marker set by the rename listener and read by update to keep a name given by hand.
    */
   private static XAnonymousProperty<Boolean> cNodeNameChanged = XAnonymousProperty.cFactory.get(
      "com.sytalin.aggregation.core.NodeNameChanged", "Node Name Changed", Boolean.class, true, false);
   /**
    * Copied from the last successful value fetch, and false until update has fetched values.
    */
   private boolean caseSensitive;
   /**
    * One static listener is shared by all wrappers. Renames of the category node itself are
    * ignored, so only its child nodes are flagged.
    */
   private static QCategory.Listener itemNameListener = new QCategory.ListenerAdapter()
   {
      @Override
      public void categoryNodeDidRename(QCategory category, QNode node, String oldName, String newName)
      {
         if (node != node.getCategory())
            node.set(cNodeNameChanged, true);
      }
   };
}
