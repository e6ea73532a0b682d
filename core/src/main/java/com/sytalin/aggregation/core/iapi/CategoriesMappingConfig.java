/*
 * Records, per category, either a quantized field from an aggregated data source or an item of the
 * import data location, along with a chosen data item category and two keep-existing-items flags,
 * and then writes that setup onto an aggregation matrix. discoverConfiguration fills this state
 * from the matrix's import options and a list of categories, and apply reads it back, so discovery
 * or the setters must run before apply. apply turns the item category into a data item category,
 * maps or unmaps every other category, rebuilds the import location and fires change
 * notifications. The static mapExistingCategory tags a plain category and its items with a
 * quantized field.
 */
package com.sytalin.aggregation.core.iapi;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.IIdentityQuantizer;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.matrix.ImportOptions;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataItemCategory;
import com.sytalin.aggregation.core.api.matrix.QImportLocation;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.core.api.matrix.UpdateBehavior;
import com.sytalin.aggregation.core.internal.matrix.AggregationMatrix;
import com.sytalin.aggregation.core.internal.matrix.DataItemCategory;
import com.sytalin.aggregation.core.internal.matrix.ImportLocation;
import com.sytalin.aggregation.core.internal.matrix.Properties;
import com.sytalin.aggregation.core.internal.matrix.QuantizedCategory;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.iapi.EngineUtilities;
import com.subx.general.data.core.api.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Keeps track of a category mapping configuration;
 * {@link CategoriesMappingConfig#apply(QAggregationMatrix, IAggregatedDataSource, List, boolean)} applies it
 * to the Sytalin object model.
 * */
public class CategoriesMappingConfig {
  /**
   * Maps a Sytalin category and its existing items to the specified QuantizedField.
   */
  public static void mapExistingCategory(final QCategory category, final QuantizedField mappedField, final boolean keepExistingCategoryItems) {
    // The category itself is marked with the field first, and then each of its current items gets
    // a value.
    category.set(Properties.cQuantizedCategoryStateProperty, mappedField);
    category.getItems()
        .stream()
        .forEach(item -> map(item, mappedField, keepExistingCategoryItems));
  }

  /**
   * The item's value comes from its name: String-typed fields keep the name, identity quantizers
   * parse it with the field type's parser, and any other quantizer keeps the raw name. For
   * example, an item named "42" keeps "42" on a String field, but on an identity quantizer of
   * another type it gets whatever that type's parser returns.
   */
  private static void map(final QItem item, final QuantizedField mappedField, final boolean keepExistingCategoryItems) {
    final String name = item.getName();
    Object value = null;
    final IQuantizer quantizer = mappedField.getQuantizer();
    final DataType type = quantizer.getType(mappedField.getField());
    if (type == DataType.String) {
      value = name;
    } else if (quantizer instanceof IIdentityQuantizer) {
      value = type.getParser().parse(name);
    } else {
      value = name;
    }

    // fall back to the item name if it could not be parsed
    if (value == null) {
      value = name;
    }

    // With existing items kept, the value goes to the "maybe" property instead of the definite
    // quantized-value property.
    if (keepExistingCategoryItems) {
      item.set(Properties.cMaybeQuantizedItemValueProperty, value);
    } else {
      item.set(Properties.cQuantizedItemValueProperty, value);
    }
  }

  /**
   * A null here makes apply skip the whole data-item-category step.
   */
  private QCategory dataItemCategory = null;
  /**
   * Read by rendezvousDataItemFields: when false, items of the item category with no matching
   * table field are deleted.
   */
  private boolean keepExistingItemCategoryItems = false;
  /**
   * Holds location items only for categories that ended up without a mapped field;
   * handleNonImportCategory copies them into the new ImportLocation.
   */
  private Map<QCategory, QItem> dataLocationMap = new HashMap<>();
  /**
   * A null lookup result always means "unmapped", because setMappedField removes the entry instead
   * of storing null.
   */
  private Map<QCategory, QuantizedField> mappedFields = new HashMap<>();
  /**
   * True unless the update behavior is REMOVE_ITEMS; apply writes it back to the options and
   * passes it to mapExistingCategory.
   */
  private boolean keepExistingCategoryItems;

  /**
   * Set only by discoverConfiguration; when true, apply leaves the item category as it is instead
   * of converting it.
   */
  private boolean hasExistingItemCategory = false;

  public QuantizedField getMappedField(final QCategory category) {
    return mappedFields.get(category);
  }

  public void setMappedField(final QCategory category, final QuantizedField rendezvousField) {
    if (rendezvousField != null) {
      mappedFields.put(category, rendezvousField);
    } else {
      mappedFields.remove(category);
    }
  }

  public boolean isKeepExistingCategoryItems() {
    return keepExistingCategoryItems;
  }

  public void setKeepExistingCategoryItems(final boolean keepExistingCategoryItems) {
    this.keepExistingCategoryItems = keepExistingCategoryItems;
  }

  public QCategory getDataItemCategory() {
    return dataItemCategory;
  }

  public void setDataItemCategory(final QCategory selectedDataCategory) {
    this.dataItemCategory = selectedDataCategory;
  }

  public Map<QCategory, QItem> getDataLocationMap() {
    return dataLocationMap;
  }

  public QItem getDataLocation(final QCategory cat) {
    return dataLocationMap.get(cat);
  }

  /**
   * Unlike setMappedField, a null item is stored as a key; getDataLocation then returns null just
   * as for an absent key, and handleNonImportCategory skips it.
   */
  public void setDataLocation(final QCategory cat, final QItem dataLocation) {
    this.dataLocationMap.put(cat, dataLocation);
  }

  public boolean isKeepExistingItemCategoryItems() {
    return keepExistingItemCategoryItems;
  }

  public void setKeepExistingItemCategoryItems(final boolean keepUnmappedDataItems) {
    this.keepExistingItemCategoryItems = keepUnmappedDataItems;
  }

  /**
   * Scans the categories in order, so if several are already data item categories the last one
   * becomes the item category. A quantized category maps to its primary field when that category's
   * data source is the given source; otherwise it maps to any of its quantized fields whose field
   * comes from that source. Categories still unmapped get their item from the current data
   * location. Returns whether an item category was found.
   */
  public boolean discoverConfiguration(final IAggregatedDataSource source, final QAggregationMatrix aggMatrix, final List<? extends QCategory> categories) {
    final ImportOptions options = aggMatrix.getImportOptions();
    // Every behavior other than REMOVE_ITEMS counts as keeping existing items.
    setKeepExistingCategoryItems(options.getUpdateBehavior() != UpdateBehavior.REMOVE_ITEMS);
    final QImportLocation dataLocation = options.getDataLocation();

    hasExistingItemCategory = false;

    for (final QCategory cat : categories) {
      if (cat.isDataItemCategory()) {
        setDataItemCategory(cat);
        hasExistingItemCategory = true;
      }
      final QQuantizedCategory qcat = cat.getInterface(QQuantizedCategory.class);
      if (qcat != null) {
        // prefer the fields exposed directly on the quantized category
        if (qcat.getDataSource() == source) {
          setMappedField(cat, qcat.getQuantizedField());
        } else {
          // fall back to all available qfields
          qcat.getAllQuantizedFields()
              .stream()
              .filter(qf -> qf.getField()
                  .getSource() == source)
              .findAny()
              .ifPresent(f -> setMappedField(cat, f));
        }
      }
      if (getMappedField(cat) == null) {
        // This runs for every unmapped category, including ones mapped in an earlier call and
        // since cleared.
        final QItem item = dataLocation.getItemForCategory(cat);
        setDataLocation(cat, item);
      }
    }

    return hasExistingItemCategory;
  }

  /**
   * Works in this order: the update behavior, the item category, the other categories, the data
   * location and then notifications. The matrix is cast to AggregationMatrix in several places, so
   * it must be that concrete class.
   */
  public void apply(final QAggregationMatrix aggMatrix, final IAggregatedDataSource source, final List<? extends QCategory> categories, final boolean discoverItemFields) {
    final ImportOptions options = aggMatrix.getImportOptions();
    // handle change in keepExistingCategoryItems
    final boolean isKeepExisting = options.getUpdateBehavior() != UpdateBehavior.REMOVE_ITEMS;
    // Options are rewritten only when the configured flag disagrees with them. For example, a
    // keep-type behavior other than KEEP_ALL survives while the flag still says keep, but flipping
    // the flag to false yields REMOVE_ITEMS.
    if (isKeepExisting != isKeepExistingCategoryItems()) {
      options.setUpdateBehavior(isKeepExistingCategoryItems() ? UpdateBehavior.KEEP_ALL : UpdateBehavior.REMOVE_ITEMS);
    }

    // update the data item category and data location
    final QCategory itemCategory = getDataItemCategory();
    // skip if we already had an item category before...
    if (itemCategory != null && !hasExistingItemCategory) {
      final QQuantizedCategory qCat = itemCategory.getInterface(QQuantizedCategory.class);
      if (qCat != null) {
        // The category's quantized link is dropped before it is turned into a data item category
        // bound to the source.
        qCat.unlink();
      }
      DataItemCategory.makeDataItemCategory(itemCategory, source);

      rendezvousDataItemFields(source, itemCategory);
    } else if (itemCategory != null && discoverItemFields) {
      final QDataItemCategory cat = itemCategory.getInterface(QDataItemCategory.class);
      // Runs only for an item category that already existed, and only when the caller asks for
      // item fields to be discovered.
      DataItemCategory.attemptToRendezvousFields((AggregationMatrix) aggMatrix, cat);
    }
    // A fresh location is filled only by categories handled as non-import and then replaces the
    // old one, so mapped categories lose their location items.
    final ImportLocation location = new ImportLocation(aggMatrix);
    for (final QCategory category : categories) {
      // The item category is excluded because its items were already linked to fields above.
      if (category != itemCategory) {
        final QuantizedField mappedField = getMappedField(category);
        if (mappedField != null) {
          handleImportCategory(aggMatrix, category, mappedField);
        } else {
          handleNonImportCategory(aggMatrix, source, location, category);
        }
      }
    }

    // The new location is stored before notifyChanged, so one notification covers it together with
    // any update-behavior change.
    options.setDataLocation(location);

    // fire change notifications now
    options.notifyChanged(false);
    // start autoupdate if necessary
    ((AggregationMatrix) aggMatrix).autoUpdateAtEndOfTransaction();
  }

  /*
   * link the data item fields as standard SummarizedFields
   */
  private void rendezvousDataItemFields(final IAggregatedDataSource source, final QCategory itemCategory) {
    // Each item is looked up by name in the source table. A match gets a single SummarizedField
    // built from a new summarizer made by the field's default. Items without a match are
    // collected, and they are deleted only after the loop, so the item list is not changed while
    // it is being walked.
    final IAggregationTable table = source.getTable();

    final boolean removeNonDataItems = !isKeepExistingItemCategoryItems();
    final List<QItem> nonDataItems = new ArrayList<>();
    for (final QItem item : itemCategory.getItems()) {
      final IAggregationField field = table.getField(item.getName());
      if (field != null) {
        final SummarizedField sfield = new SummarizedField(field, (ISummarizer) field.getDefaultSummarizer()
            .create());
        item.set(Properties.DATA_ITEM_FIELDS_PROPERTY, Collections.singletonList(sfield));
      } else {
        nonDataItems.add(item);
      }
    }
    if (removeNonDataItems && !nonDataItems.isEmpty()) {
      EngineUtilities.deleteNodes(nonDataItems);
    }
  }

  /**
   * Any existing rows are removed first. For a quantized category, a field from the same source as
   * mappedField is looked for. If it is the primary, it is replaced by mappedField. If it is
   * secondary, the secondary is removed and mappedField's field is added. If there is none, that
   * field is added as secondary. A category that is not quantized is tagged through
   * mapExistingCategory instead.
   */
  protected void handleImportCategory(final QAggregationMatrix aggMatrix, final QCategory category, final QuantizedField mappedField) {
    if (aggMatrix.getRowCategory() != null) {
      ((AggregationMatrix) aggMatrix).removeAllRowsPreemptively();
    }
    final QuantizedCategory qcat = (QuantizedCategory) category.getInterface(QQuantizedCategory.class);
    if (qcat != null) {
      final Optional<QuantizedField> quantizedField = qcat.getAllQuantizedFields()
          .stream()
          .filter(qf -> qf.getField()
              .getSource() == mappedField.getField()
              .getSource())
          .findAny();
      quantizedField.ifPresent(qf -> {
        if (qf == qcat.getQuantizedField()) {
          qcat.setQuantizedField(mappedField, true);
        } else {
          qcat.removeSecondaryField(aggMatrix);
          qcat.addSecondaryField(aggMatrix.getMatrix(), mappedField.getField());
        }
      });
      if (!quantizedField.isPresent()) {
        qcat.addSecondaryField(aggMatrix.getMatrix(), mappedField.getField());
      }
    } else {
      mapExistingCategory(category, mappedField, keepExistingCategoryItems);
    }
  }

  /**
   * A quantized category whose primary source is this source is unlinked from it; otherwise only
   * its secondary field is removed. Any remembered location item is then added to the new
   * location.
   */
  protected void handleNonImportCategory(final QAggregationMatrix agMatrix, final IAggregatedDataSource source, final ImportLocation location, final QCategory category) {
    final QuantizedCategory qcat = (QuantizedCategory) category.getInterface(QQuantizedCategory.class);
    if (qcat != null) {
      if (qcat.getDataSource() == source) {
        qcat.unlink(source);
      } else {
        qcat.removeSecondaryField(agMatrix);
      }
    }
    if (getDataLocation(category) != null) {
      location.setItem(getDataLocation(category), false);
    }
  }

}
