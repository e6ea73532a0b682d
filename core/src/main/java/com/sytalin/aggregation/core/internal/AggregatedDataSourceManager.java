/*
 * Keeps, for each model, the list of aggregated data sources shared by its matrices and the names
 * given to its queries. getManager creates the manager on first use and stores it on the model;
 * construction listens for added matrices and for model deactivation, then gathers the sources of
 * the matrices already present. Each source gets a label on add, and an equivalent source already
 * holding that label is returned instead. State is written and read through three XML tags, and
 * didReadXML then re-attaches the listeners and prunes some two-dimensional sources.
 */
package com.sytalin.aggregation.core.internal;

import com.sytalin.aggregation.core.api.AggregatorRuntimeException;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.INeedsModel;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.XTwoDimensionalDataAggregatedDataSource;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.internal.matrix.AggregationMatrix;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;
import com.sytalin.engine.iapi.QInternalModel;
import com.subx.general.core.api.notification.AbstractNotifier;
import com.subx.general.core.api.notification.ILifecycleObject;
import com.subx.general.core.api.notification.WeakReferenceListener;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.api.property.XAnonymousProperty;
import com.subx.general.core.api.xml.IXMLCompletionListener;
import com.subx.general.core.api.xml.IXMLReadNotify;
import com.subx.general.core.api.xml.IXMLable;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLContext;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.api.xml.XMLTagFactory;
import com.subx.general.core.iapi.change.ChangeList;
import com.subx.general.core.iapi.change.ChangeMap;
import com.subx.general.core.iapi.change.ListenerChange;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.role.CurrentSession;
import com.subx.general.core.iapi.transaction.TransactionManager;
import com.subx.general.core.iapi.util.NameUtilities;
import com.subx.general.core.iapi.util.ObjectUtilities;
import com.subx.general.core.iapi.xml.XMLListTag;
import com.subx.general.core.iapi.xml.XMLObjectTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class AggregatedDataSourceManager
    extends AbstractNotifier
    implements XAggregatedDataSourceManager, IXMLable, IXMLReadNotify {

  /**
   * Model property under which that model's manager is stored.
   */
  private static final XAnonymousProperty<AggregatedDataSourceManager> cManagerProperty = XAnonymousProperty.cFactory.get(
      "com.sytalin.aggregation.core.AggregationDataSourceManager",
      AggregatedDataSourceManager.class);

  /**
   * Creates the manager on the first request and caches it on the model, so later calls for the
   * same model return the same object.
   */
  public static AggregatedDataSourceManager getManager(QModel model) {
    AggregatedDataSourceManager manager = model.get(cManagerProperty);
    if (manager == null) {
      manager = new AggregatedDataSourceManager(model);
      model.set(cManagerProperty, manager);
    }
    return manager;
  }

  private QModel.Listener modelListener = new QModel.ListenerAdapter() {
    public void matrixDidAdd(QModel sender, QMatrix table) {
      QAggregationMatrix matrix = table.getInterface(QAggregationMatrix.class);
      if (matrix.getDataSource() != null) {

        /* this will rendezvous the datasource if it's equal to an existing one already here */

        IAggregatedDataSource source = addDataSource(matrix.getDataSource());

        /* this will cause the listeners to be set up */

        ((AggregationMatrix) matrix).setDataSourceNoUpdate(source, false, true);

      }
    }
  };

  /**
   * Disposes the held sources once the owning model deactivates; deactivation events from other
   * objects are ignored.
   */
  private ILifecycleObject.Listener lifecycleListener = new ILifecycleObject.ListenerAdapter() {
    public void objectDidDeactivate(ILifecycleObject sender) {
      if (sender == model) {
        cleanupDataSources();
      }
    }
  };

  private QModel model;

  /**
   * Sources in insertion order; _addDataSource only adds a source under a label that no other held
   * source has.
   */
  private ChangeList<IAggregatedDataSource> sources = ChangeList.create();

  /**
   * Next number tried when generating a default query name, so each search resumes where the last
   * one stopped.
   */
  private int queryNameIndex = 1;
  /**
   * Maps a matrix UUID to its query name.
   */
  private ChangeMap<String, String> queryNames = ChangeMap.create();

  /**
   * True only while performWithSuppressedUpdatesForDataSource runs its task; exposed through
   * isSuppressAutoUpdate.
   */
  private boolean suppressUpdates;

  /**
   * Leaves the model null; setXMLTagValue supplies it and didReadXML adds the two listeners, as
   * the model constructor does.
   */
  public AggregatedDataSourceManager() {

  }

  private AggregatedDataSourceManager(QModel model) {
    this.model = model;

    model.addListener(modelListener);
    model.addListener(lifecycleListener);

    // Sources of existing matrices are gathered outside the current transaction, each through
    // _addDataSource so that duplicates collapse.
    TransactionManager.instance().performOutsideTransaction((VoidOperation) this::gatherSources);
  }

  public QModel getModel() {
    return model;
  }

  public boolean canAddDataSource() {
    return cCanAddDataSource.checkPermission(this, null);
  }

  public boolean canGetDataSources() {
    return cCanGetDataSources.checkPermission(this, null);
  }

  public boolean canRemoveDataSource(IAggregatedDataSource dataSource) {
    return cCanRemoveDataSource.checkPermission(this, dataSource);
  }

  @Override
  public IAggregatedDataSource addDataSource(IAggregatedDataSource dataSource) {
    // The internal add used by XML reading and gathering skips this permission check.
    cCanAddDataSource.assertPermission(this, null);
    return _addDataSource(dataSource);
  }

  /**
   * If a different held source has the same label, the given source is removed and the existing
   * one returned when the two are equivalent, and an exception is thrown when they are not; with
   * no clash the argument comes back unchanged.
   */
  @Override
  public IAggregatedDataSource updateDataSource(IAggregatedDataSource dataSource) {
    IAggregatedDataSource existing = sources.stream()
        .filter(ds -> ds != dataSource && Objects.equals(ds.getLabel(), dataSource.getLabel()))
        .findAny()
        .orElse(null);

    if (existing != null) {
      if (!existing.isEquivalentTo(dataSource)) {
        throw new AggregatorRuntimeException(Messages.getString("AggregatedDataSourceManager.DuplicateNameMsg"));
      }

      // Unlike removeDataSource, this neither disposes the removed source nor unlinks matrices
      // that reference it.
      sources.remove(dataSource);

      notifyChanged();

      return existing;
    }

    return dataSource;
  }

  private Optional<IAggregatedDataSource> getEquivalentDataSource(IAggregatedDataSource dataSource) {
    return sources.stream()
        .filter(dataSource::shouldRendezvousWith)
        .findAny();
  }

  @Override
  public boolean hasEquivalentDataSource(IAggregatedDataSource dataSource) {
    return getEquivalentDataSource(dataSource).isPresent();
  }

  /**
   * The label is the source's own or the default, passed to getLegalName with a predicate that
   * flags labels held by a non-equivalent source. If an equivalent source already holds the
   * resulting label, that source is returned and the argument is not added.
   */
  private IAggregatedDataSource _addDataSource(IAggregatedDataSource dataSource) {
    // A source already in the list by equals is returned without relabeling or notification.
    if (!sources.contains(dataSource)) {
      String label = NameUtilities.getLegalName(proposedLabelFor(dataSource), l -> !isLegalNameFor(dataSource, l));

      IAggregatedDataSource existing = getDataSource(label);
      if (existing != null) {
        return existing;
      }

      dataSource.setLabel(label);
      sources.add(dataSource);

      // Sources that need the model receive it before listeners hear of the change.
      if (dataSource instanceof INeedsModel) {
        ((INeedsModel) dataSource).setModel(model);
      }

      // Posts the manager's listener, wrapped weakly, onto the new source so that its changes are
      // re-broadcast as dataSourceDidChange.
      new ListenerChange(dataSource, WeakReferenceListener.create(dataSourceListener), true).post();

      notifyChanged();

    }
    return dataSource;
  }

  /**
   * A null, empty or whitespace-only label falls back to the localized default source name.
   */
  static String proposedLabelFor(IAggregatedDataSource dataSource) {
    String label = dataSource.getLabel();
    if (label == null || label.trim().isEmpty()) {
      label = Messages.getString("AggregatedDataSourceManager_DefaultSourceName");
    }
    return label;
  }


  private boolean isLegalNameFor(IAggregatedDataSource source, String label) {
    IAggregatedDataSource existing = getDataSource(label);
    return existing == null || existing.isEquivalentTo(source);
  }

  private IAggregatedDataSource getDataSource(String label) {
    return sources.stream()
        .filter(source -> Objects.equals(label, source.getLabel()))
        .findAny()
        .orElse(null);
  }

  /**
   * Stricter than isLegalNameFor: any source holding the name makes it illegal, whether equivalent
   * or not.
   */
  @Override
  public boolean isLegalNameForSource(String dataSourceName) {
    return getDataSource(dataSourceName) == null;
  }

  @Override
  public List<IAggregatedDataSource> getDataSources() {
    // Without permission this returns an empty list rather than failing; with permission it
    // returns a read-only view of the live list, so later adds show through it.
    if (canGetDataSources()) return Collections.unmodifiableList(sources);
    return Collections.emptyList();
  }

  /**
   * Sources are disposed but stay in the list, and listeners are not notified.
   */
  protected void cleanupDataSources() {
    sources.stream().forEach(IAggregatedDataSource::dispose);
  }

  private void notifyQueryNameChanged(QMatrix matrix) {
    QAggregationMatrix query = matrix.getInterface(QAggregationMatrix.class);
    for (Listener listener : getListenerArray(XAggregatedDataSourceManager.Listener.class)) listener.queryNameChanged(this, query);
  }

  private void notifySourceChanged(IAggregatedDataSource source) {
    for (Listener listener : getListenerArray(XAggregatedDataSourceManager.Listener.class)) listener.dataSourceDidChange(this, source);
  }

  public void notifyChanged() {
    // Once the model is no longer alive, no list-change event is sent.
    if (model.isAlive()) {
      for (Listener listener : getListenerArray(XAggregatedDataSourceManager.Listener.class)) listener.dataSourcesDidChange(this);
    }
  }

  @Override
  public List<QAggregationMatrix> getReferences(IAggregatedDataSource datasource) {
    return model.getMatrices().stream()
        .map(m -> m.getInterface(QAggregationMatrix.class))
        .filter(m -> datasource == m.getDataSource())
        .collect(Collectors.toList());
  }


  @Override
  public void removeDataSource(final IAggregatedDataSource dataSource) {
    cCanRemoveDataSource.assertPermission(this, dataSource);
    // Only a source actually held is disposed, unlinked from its matrices and reported; the
    // dispose happens before the unlinking.
    if (sources.remove(dataSource)) {
      CurrentSession.performInsecurely(new VoidOperation() {
        @Override public void execute() {
          dataSource.dispose();

          for (QAggregationMatrix agg : getReferences(dataSource)) {
            agg.unlink();
          }
        }
      });

      new ListenerChange(dataSource, dataSourceListener, false).post();

      notifyChanged();
    }
  }

  private IAggregatedDataSource.Listener dataSourceListener = new IAggregatedDataSource.ListenerAdapter() {
    @Override public void dataSourceDidChange(IAggregatedDataSource sender) {
      notifySourceChanged(sender);
    }
  };

  private static XMLTag cModelTag = XMLObjectTag.createGlobalObjectTag("model", QModel.cFactory);
  /**
   * Each source is written as a global object looked up in the data-source registry, inside a list
   * tag backed by ChangeList.
   */
  private static XMLTag cDataSourcesTag = new XMLListTag(
      "datasources",
      ChangeList.class,
      XMLObjectTag.createGlobalObjectTag("datasource", IAggregatedDataSource.cRegistry));

  private static XMLTag QUERY_NAMES_TAG = XMLTagFactory.createMapTag(
      "query-names",
      XMLTagFactory.createStringTag("matrix-id"),
      XMLTagFactory.createStringTag("name"),
      HashMap.class);

  public List<XMLTag> getXMLTags() {

    List<XMLTag> list = new ArrayList<>();
    list.add(cModelTag);
    list.add(cDataSourcesTag);
    list.add(QUERY_NAMES_TAG);
    return list;

  }

  public Object getXMLTagValue(XMLTag tag) {
    if (tag == cModelTag) return model;
    if (tag == cDataSourcesTag) return sources;
    if (tag == QUERY_NAMES_TAG) return queryNames;
    throw new InvalidTagException(this, tag);
  }

  @SuppressWarnings("unchecked")
  public void setXMLTagValue(XMLTag tag, Object value) {
    if (tag == cModelTag) {
      model = (QInternalModel) value;
      if (model == null) {
        model = (QModel) (XMLContext.getCurrentContext().peek("com.sytalin.engine.internal.Model"));
      }
    } else if (tag == cDataSourcesTag) {
      // Fetched here as well while the model is still null, because _addDataSource hands the model
      // to INeedsModel sources.
      if (model == null) model = (QModel) (XMLContext.getCurrentContext().peek("com.sytalin.engine.internal.Model"));
      sources = ChangeList.create();
      List<IAggregatedDataSource> values = (List<IAggregatedDataSource>) ObjectUtilities.cast(value);
      CollectionUtilities.restrict(
          values,
          IAggregatedDataSource.class)
          .forEach(this::_addDataSource);
    } else if (tag == QUERY_NAMES_TAG) {
      queryNames = ChangeMap.createCopy((Map<String, String>) ObjectUtilities.cast(value));
    } else {
      throw new InvalidTagException(this, tag);
    }
  }

  /**
   * A source shared by several matrices is added once, since _addDataSource returns the held copy.
   */
  private void gatherSources() {
    {
      model.getMatrices().stream()
          .map(m -> m.getInterface(QAggregationMatrix.class))
          .filter(m -> m.getDataSource() != null)
          .map(QAggregationMatrix::getDataSource)
          .filter(Objects::nonNull)
          .forEach(this::_addDataSource);
    }
  }

  public void willReadXML() {
  }

  /**
   * Adds the listeners the model constructor would add, then waits for the whole read to finish
   * before pruning sources.
   */
  public void didReadXML() {
    model.addListener(modelListener);
    model.addListener(lifecycleListener);

    XMLContext.getCurrentContext().addCompletionListener(
        new IXMLCompletionListener() {
          @Override public void readDidComplete(Object rootObject) {

            // Iterates over a copy because removeDataSource removes from sources during the loop.
            // Two-dimensional sources with a null factory id or the clipboard text id are removed,
            // which also disposes them and unlinks their matrices.
            for (IAggregatedDataSource source : new ArrayList<>(sources)) {
              if (!(source instanceof XTwoDimensionalDataAggregatedDataSource))
                continue;
              String id = ((XTwoDimensionalDataAggregatedDataSource) source).getDataSourceFactoryId();
              if (id == null || id.equals("clipboard-text-data")) {
                removeDataSource(source);
              }
            }
          }
        });


  }

  public void notifyQueryAdded(QAggregationMatrix query) {
    // When _addDataSource returns a different source that is already held, the query is switched
    // to that source before listeners hear of the add.
    IAggregatedDataSource source = _addDataSource(query.getDataSource());
    if (source != query.getDataSource()) {
      query.setDataSource(source);
    }
    for (Listener listener : getListenerArray(XAggregatedDataSourceManager.Listener.class)) listener.queryAdded(this, query);
  }

  public void notifyQueryUnlinked(QAggregationMatrix query, IAggregatedDataSource originalSource) {
    for (Listener listener : getListenerArray(XAggregatedDataSourceManager.Listener.class)) listener.queryUnlinked(this, query, originalSource);
  }

  @Override
  public boolean isLegalNameForQuery(String queryName) {
    return !queryNames.containsValue(queryName);
  }

  @Override
  public String getNameForQuery(QMatrix matrix) {
    // Generates a name on the first request and keeps it under the matrix UUID for later calls.
    return queryNames.computeIfAbsent(matrix.getUUID(), __ -> getNextQueryName());
  }

  private String getNextQueryName() {
    String base = "Query";
    // Example: with Query1 and Query2 taken and the index at 1, the first free index is 3, giving
    // Query3, and the next search starts from 3.
    queryNameIndex = NameUtilities.getFirstLegalIndex(base, queryNameIndex, queryNames::containsValue);
    return base + queryNameIndex;
  }

  private boolean isNameCurrent(QMatrix matrix, String name) {
    return Objects.equals(queryNames.get(matrix.getUUID()), name);
  }

  @Override
  public boolean setNameForQuery(QMatrix matrix, String newName) {
    if (isNameCurrent(matrix, newName)) return true;
    if (queryNames.containsValue(newName)) return false;
    queryNames.put(matrix.getUUID(), newName);
    notifyQueryNameChanged(matrix);
    return true;
  }

  /**
   * Unlike setNameForQuery, a taken name is passed through getLegalName instead of being refused,
   * and no listener is notified.
   */
  public void forceNameForQuery(QMatrix matrix, String newName) {
    if (isNameCurrent(matrix, newName)) return;
    newName = NameUtilities.getLegalName(newName, queryNames::containsValue);
    queryNames.put(matrix.getUUID(), newName);
  }

  @Override
  public synchronized void performWithSuppressedUpdatesForDataSource(IAggregatedDataSource source, Runnable runner) {
    List<QAggregationMatrix> references = getReferences(source);

    try {
      // disable updates
      suppressUpdates = true;

      runner.run();

    } finally {
      // enable updates
      suppressUpdates = false;

    }

    // Each captured matrix is auto-updated once, after the flag has been cleared.
    references.stream().forEach(m -> ((AggregationMatrix) m).autoUpdate());

  }

  @Override
  public boolean isSuppressAutoUpdate() {
    return suppressUpdates;
  }
}
