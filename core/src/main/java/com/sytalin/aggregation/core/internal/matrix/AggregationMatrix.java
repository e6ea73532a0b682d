/*
 * Imports aggregated query results from an IAggregatedDataSource into the cells of a spreadsheet
 * matrix, and reshapes the matrix's import categories as the query changes. All persistent state
 * lives in anonymous properties on the matrix: data source, qualifier, auto-update and
 * needs-update flags, warning cache and import options. Because the constructor stores the
 * instance on the matrix, the Adapter hands back that same instance on later adapts. An update
 * flows from update or the autoUpdate* handlers through each quantized category's own update, then
 * through _updateData. _updateData builds item-index caches, queries the source and passes the
 * rows to setCellData, which writes cells and clears stale ones. setDataSource, unlink and the
 * all-rows and history helpers add, remap or remove categories, and permission checks guard both
 * modification and update.
 */
package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.api.AggregatorOperationFailedException;
import com.sytalin.aggregation.core.api.AggregatorRuntimeException;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.IHasParentTable;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.IQueryResults;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.QueryField;
import com.sytalin.aggregation.core.api.ResultField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.ValidationError;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.XDataNavPreferences;
import com.sytalin.aggregation.core.api.XTwoDimensionalDataAggregatedDataSource;
import com.sytalin.aggregation.core.api.matrix.IHasDataItems;
import com.sytalin.aggregation.core.api.matrix.ImportOptions;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataImportCategory;
import com.sytalin.aggregation.core.api.matrix.QDataItem;
import com.sytalin.aggregation.core.api.matrix.QDataItemCategory;
import com.sytalin.aggregation.core.api.matrix.QImportCategoryConfiguration;
import com.sytalin.aggregation.core.api.matrix.QImportQueryConfiguration;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.core.api.matrix.UpdateBehavior;
import com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XQualifierExpression;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.iapi.AggregationUtils;
import com.sytalin.aggregation.core.iapi.CategoriesMappingConfig;
import com.sytalin.aggregation.core.iapi.MatrixDisclosure;
import com.sytalin.aggregation.core.iapi.UpdateUtilities;
import com.sytalin.aggregation.core.iapi.matrix.QImportHistoryCategory;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAggregationMatrix;
import com.sytalin.aggregation.core.iapi.matrix.QInternalDataImportCategory;
import com.sytalin.aggregation.core.iapi.matrix.QInternalQuantizedCategory;
import com.sytalin.aggregation.core.internal.AggregatedDataSourceManager;
import com.sytalin.core.iapi.QInternalModelDocument;
import com.sytalin.core.iapi.QInternalModelDocumentApplication;
import com.sytalin.core.iapi.general.IHasWarningLevel;
import com.sytalin.core.iapi.view.spreadsheet.QInternalCategoryAxis;
import com.sytalin.core.iapi.view.spreadsheet.QInternalFullProjection;
import com.sytalin.dirtycells.core.api.IHasTrackedCells;
import com.sytalin.engine.api.IValueSetter;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QCell;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QNode;
import com.sytalin.engine.api.QNodeRange;
import com.sytalin.engine.api.QParentNode;
import com.sytalin.engine.api.QValueFactory;
import com.sytalin.engine.iapi.QInternalCategory;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.sytalin.engine.iapi.XCompressedBitmap;
import com.sytalin.engine.internal.category.Category;
import com.sytalin.engine.internal.matrix.Matrix;
import com.subx.document.core.iapi.IUserDelegate;
import com.subx.general.core.api.OperationCanceledException;
import com.subx.general.core.api.TimingHarness;
import com.subx.general.core.api.adaptable.AdaptableUtilities;
import com.subx.general.core.api.adaptable.IAdapter;
import com.subx.general.core.api.change.NotifyChange;
import com.subx.general.core.api.change.StubChange;
import com.subx.general.core.api.change.ValueChange;
import com.subx.general.core.api.collection.SubxIterator;
import com.subx.general.core.api.notification.AbstractNotifier;
import com.subx.general.core.api.notification.ILifecycleObject;
import com.subx.general.core.api.notification.WeakReferenceListener;
import com.subx.general.core.api.numberformat.LocaleResolver;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.api.progress.IProgressManager;
import com.subx.general.core.api.progress.TaskProgress;
import com.subx.general.core.api.progress.ThreadProgressManager;
import com.subx.general.core.api.property.XAnonymousProperty;
import com.subx.general.core.api.region.XCoordinate;
import com.subx.general.core.api.region.XRange;
import com.subx.general.core.api.transaction.ITransaction;
import com.subx.general.core.api.value.XDateTime;
import com.subx.general.core.iapi.audit.AuditRecordBus;
import com.subx.general.core.iapi.audit.CompoundAuditRecord;
import com.subx.general.core.iapi.audit.SimpleAuditRecordChange;
import com.subx.general.core.iapi.audit.SuppressRecordChange;
import com.subx.general.core.iapi.change.ListenerChange;
import com.subx.general.core.iapi.logging.StaticLoggerFactory;
import com.subx.general.core.iapi.math.SubxDateTime;
import com.subx.general.core.iapi.privilege.Priv;
import com.subx.general.core.iapi.role.CurrentSession;
import com.subx.general.core.iapi.transaction.TransactionManager;
import com.subx.general.core.iapi.util.ExceptionUtilities;
import com.subx.general.core.iapi.value.DateTimeConfiguration;
import com.subx.general.data.core.iapi.text.XClipboardText2DDataSource;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

public class AggregationMatrix extends AbstractNotifier implements QInternalAggregationMatrix {
	private static final Logger logger = StaticLoggerFactory.getLogger(AggregationMatrix.class);
	/**
	 * Holds the runtime object on its matrix, so a matrix maps to at most the one
	 * AggregationMatrix that the constructor stores here.
	 */
	private static XAnonymousProperty<AggregationMatrix> cAggregationRuntimeProperty = //
			XAnonymousProperty.cFactory.get("com.sytalin.aggregation.core.AggregationMatrixRuntime", "Aggregation Matrix",
					AggregationMatrix.class, false, false);

	/** Warning cache */
	private static final XAnonymousProperty<IHasWarningLevel.WarningLevel> WARNING_LEVEL_PROPERTY = XAnonymousProperty
			.cFactory.get("aggregation.warninglevel", IHasWarningLevel.WarningLevel.class, true, false);
	/**
	 * Cached warning text, paired with WARNING_LEVEL_PROPERTY; both are rebuilt by
	 * ensureWarningCache and reset together by clearWarningCache.
	 */
	private static final XAnonymousProperty<String> WARNING_MESSAGE_PROPERTY = XAnonymousProperty.cFactory
			.get("aggregation.warningmessage", String.class, true, false);

	/** Marks the warning cache as stale. */
	private static final XAnonymousProperty<Boolean> WARNING_CACHE_STALE_PROPERTY = XAnonymousProperty.cFactory
			.get("aggregation.warningmessagestale", Boolean.class, false, false);

	/**
	 * Time of the last successful query and cell write; unlink sets it back to null.
	 */
	private static final XAnonymousProperty<Date> LAST_UPDATED_PROPERTY = XAnonymousProperty.cFactory
			.get("aggregation.lastUpdated", Date.class);

	public static final XAnonymousProperty<IAggregatedDataSource> DATA_SOURCE_PROPERTY = XAnonymousProperty.cFactory
			.get("aggregation.dataSource", IAggregatedDataSource.class);

	/**
	 * Stored flag behind needsUpdate; it is only written through setNeedsUpdate, which stores true
	 * only when canUpdate holds.
	 */
	static XAnonymousProperty<Boolean> cNeedsUpdateProperty = XAnonymousProperty.cFactory.get("needsUpdate",
			Boolean.class);

	/**
	 * Stores the matrix's own activated clone of the filter term; setQualifier never stores the
	 * caller's instance.
	 */
	static XAnonymousProperty<XQualifierTerm> cQualifierTermProperty = XAnonymousProperty.cFactory
			.get("com.sytalin.aggregation.core.Qualifier", XQualifierTerm.class);

	/**
	 * When true, _updateAllRows adds an all-rows category automatically whenever canIncludeAllRows
	 * allows it; null reads as false.
	 */
	public static final XAnonymousProperty<Boolean> AUTO_INCLUDE_ALL_ROWS_PROPERTY = XAnonymousProperty.cFactory
			.get("autoIncludeAllRows", Boolean.class);

	/**
	 * Set while an import is freshly configured; desiresClearedDataRanges then forces clearing,
	 * and endConfiguration resets it.
	 */
	public static final XAnonymousProperty<Boolean> NEW_IMPORT_PROPERTY = XAnonymousProperty.cFactory
			.get("aggregation.newImport", Boolean.class, false, false);

	public static final String TIMING_HARNESS_TAG = "DataImportUpdate";

	/**
	 * Set by canReplaceCategory and consumed (read, then removed) by the next canAddCategory on
	 * the same thread. That lets a replacement bring in a data item category even though one
	 * already exists; any later plain add sees false again.
	 */
	private static final ThreadLocal<Boolean> IN_REPLACE_CHECK = ThreadLocal.withInitial(() -> false);

	/**
	 * Adapts a QMatrix to QAggregationMatrix or IHasWarningLevel. It reuses the instance stored in
	 * cAggregationRuntimeProperty, or creates one, whose constructor stores itself there. Any
	 * other object or target class yields null.
	 */
	public static class Adapter implements IAdapter {
		@Override
		public <T> T adapt(Object object, Class<T> clazz) {
			QAggregationMatrix agg = null;
			if (object instanceof QMatrix && (QAggregationMatrix.class.isAssignableFrom(clazz)
					|| IHasWarningLevel.class.isAssignableFrom(clazz))) {
				QMatrix matrix = (QMatrix) object;
				agg = (QAggregationMatrix) matrix.get(cAggregationRuntimeProperty);
				if (agg == null) {
					agg = new AggregationMatrix(matrix);
				}
				return clazz.cast(agg);
			}
			return null;
		}

		@Override
		public Set<Class<?>> getAllInterfaces(Object object) {
			if (object instanceof QMatrix) {
				return Stream.<Class<?>>of(QAggregationMatrix.class, IHasWarningLevel.class).collect(Collectors.toSet());
			}
			return Collections.emptySet();
		}
	}

	/**
	 * True while _updateAllRows or removeAllRowsPreemptively is adding or removing the all-rows
	 * category. _updateAllRows reads it to choose its branch when no row category exists.
	 */
	transient boolean isUpdatingAllRows = false;

	/**
	 * Last update problem reported through notifyUpdateError; beginUpdate resets it to null at the
	 * start of each data update, and ensureWarningCache turns it into a Critical warning.
	 */
	private transient String updateErrorMessage = null;

	QMatrix matrix;

	QMatrix.StructureListener structureListener = new AggregationMatrixListener(this);

	/**
	 * Reacts only to changes of the source currently set on the matrix; events from any other
	 * source this listener is attached to are ignored.
	 */
	private IAggregatedDataSource.Listener datasourceListener = new IAggregatedDataSource.ListenerAdapter() {
		@Override
		public void dataSourceDidChange(IAggregatedDataSource ds) {
			if (ds == AggregationMatrix.this.getDataSource()) {
				AggregationMatrix.this.autoUpdateAtEndOfTransaction();
			}
		}

		@Override
		public void dataDidRefresh(IAggregatedDataSource ds) {
		}
	};

	/**
	 * Created lazily by getImportOptions and reset to null whenever a fresh ImportOptions object
	 * is created, so the new options get a listener too.
	 */
	private ImportOptions.Listener optionsListener = null;

	/**
	 * Private: instances come only from the Adapter. If the matrix is not yet alive, activation
	 * waits for its activation callback, so listeners are never attached to a dead matrix.
	 */
	private AggregationMatrix(QMatrix aMatrix) {
		matrix = aMatrix;
		matrix.set(cAggregationRuntimeProperty, this);
		if (matrix.isAlive()) {
			activate();
		} else {
			ILifecycleObject.addTransientActivationListener(matrix, this::activate);
		}
	}

	/**
	 * Registers this object with the matrix, the qualifier and the data source. The data source
	 * listener goes through WeakReferenceListener.create, while the datasourceListener field keeps
	 * that listener object referenced by this instance.
	 */
	protected void activate() {
		matrix.addListener(structureListener);

		XQualifierTerm qualifier = getQualifier();
		if (qualifier != null) {
			qualifier.activate(matrix.getModel(), this);
		}
		if (getDataSource() != null) {
			getDataSource().addListener(WeakReferenceListener.create(datasourceListener));
		}
	}

	/**
	 * Decides per category kind. Data item categories are refused while the item category is
	 * hidden, and otherwise allowed only if none exists or a replacement check is pending. A row
	 * category is allowed either when no source is set and no row category exists yet, or when it
	 * shares the source and there are no import categories and no history category. A history
	 * category on the current source is refused while all-rows is on or another history exists.
	 * Every other category is allowed.
	 */
	@Override
	public boolean canAddCategory(QCategory category) {
		QDataItemCategory dataItemCat = category.getInterface(QDataItemCategory.class);
		// The flag is removed on every call, even for categories that never look at it, so it only
		// affects the first add after a replace check.
		boolean inReplace = IN_REPLACE_CHECK.get();
		IN_REPLACE_CHECK.remove();
		if (dataItemCat != null) {
			if (getImportOptions().isHideItemCategory()) {
				// no category to add to, we are hiding the item category for now
				return false;
			}
			return getDataItemCategory() == null || inReplace;
		} else {
			QQuantizedCategory qCat = category.getInterface(QQuantizedCategory.class);
			if (qCat != null && isRowCategory(qCat)) {
				return (getDataSource() == null && getQuantizedCategories(true).stream()
						.noneMatch(this::isRowCategory))
						|| (getDataSource() == qCat.getDataSource() && getQuantizedCategories().isEmpty()
								&& !getHistoryCategory().isPresent());
			} else {
				QImportHistoryCategory hCat = category
						.getInterface(QImportHistoryCategory.class);
				if (hCat != null && getDataSource() != null && hCat.getDataSource() == getDataSource()) {
					return !isIncludeAllRows() && !getHistoryCategory().isPresent();
				}
			}
		}
		return true;
	}

	/**
	 * A null category means deletion, which is refused only for a data item category while the
	 * item category is hidden. With a source set, a new row category must share it: swapping one
	 * row category for another is allowed, while replacing some other category needs at least one
	 * import category present. A new data item category may only replace the current one.
	 */
	@Override
	public boolean canReplaceCategory(QCategory fromCategory, QCategory category) {
		IAggregatedDataSource dataSource = getDataSource();
		if (category != null) {
			QQuantizedCategory newQCat = category.getInterface(QQuantizedCategory.class);
			// Set before any early return, so the canAddCategory call that follows a replace check
			// on this thread sees true.
			IN_REPLACE_CHECK.set(true);
			if (dataSource != null) {
				if (newQCat != null && isRowCategory(newQCat)) {
					if (newQCat.getDataSource() != dataSource) {
						return false;
					}
					QQuantizedCategory oldQCat = fromCategory
							.getInterface(QQuantizedCategory.class);
					if (oldQCat != null && isRowCategory(oldQCat)) {
						// allow swapping
						return true;
					} else {
						return !getQuantizedCategories(false).isEmpty();
					}
				} else {
					QDataItemCategory newDiCat = category.getInterface(QDataItemCategory.class);
					if (newDiCat != null) {
						return getDataItemCategory() == null || getDataItemCategory().getCategory() == fromCategory;
					}
				}
			} else {
				// if we don't have a query configuration yet, we still want to start only one
				// row category, but don't want to prevent a switch of the category from which
				// we are going to start.
				if (isRowCategory(newQCat)) {
					// Allowed only when no row category exists other than the one being replaced;
					// for example, swapping the single existing row category for another is still
					// permitted.
					return getQuantizedCategories(true).stream()
							.noneMatch(qc -> isRowCategory(qc) && qc.getCategory() != fromCategory);
				}
			}
		} else {
			// this is a category deletion
			QDataItemCategory itemCat = fromCategory.getInterface(QDataItemCategory.class);
			if (itemCat != null) {
				return !getImportOptions().isHideItemCategory();
			}
		}
		return true;
	}

	/**
	 * event handler for updating the matrix using live update strategy
	 */
	public void autoUpdateDimensionAtEndOfTransaction(QQuantizedCategory category) {
		setNeedsUpdate(true);
		if (shouldAutoUpdate() && matrix.getModel() != null) {
			performBeforeCommit(() -> invokeInNestedTransaction(() -> updateDimension(category)));
		}
	}

	/**
	 * event handler for updating the matrix using live update strategy
	 */
	public void autoUpdateAtEndOfTransaction() {
		// setNeedsUpdate runs at once, so warnings reflect the pending change even if auto-update
		// is off. The deferred operation checks shouldAutoUpdate again because the configuration
		// may change before commit.
		setNeedsUpdate(true);
		if (shouldAutoUpdate() && matrix.getModel() != null) {
			performBeforeCommit(() -> {
				if (shouldAutoUpdate() && getDataSource() != null) {
					update(getDataSource());
				}
			});
		}
	}

	/**
	 * event handler for updating the matrix after a related data item category has
	 * changed but the matrix has not
	 */
	public void autoUpdateDataAtEndOfTransaction() {
		// Same as autoUpdateAtEndOfTransaction but refreshes only cell data, leaving the quantized
		// categories' items as they are.
		setNeedsUpdate(true);
		if (shouldAutoUpdate() && matrix.getModel() != null) {
			performBeforeCommit(() -> {
				if (shouldAutoUpdate()) {
					updateData();
				}
			});
		}
	}

	/**
	 * Without an open transaction the operation runs immediately, so callers outside transactions
	 * still get their update.
	 */
	void performBeforeCommit(VoidOperation op) {
		if (TransactionManager.instance().isInTransaction()) {
			TransactionManager.instance().performBeforeCommit(op);
		} else {
			op.perform();
		}
	}

	/**
	 * Looks first for the category carrying the data item state property, then falls back to the
	 * hidden item category stored on the matrix; getDataItemCategory instead matches by interface.
	 */
	public QCategory findDataItemCategory() {
		for (QCategory cat : matrix.getCategories()) {
			if (cat.get(Properties.cDataItemCategoryStateProperty) != null) {
				return cat;
			}
		}
		return matrix.get(Properties.HIDDEN_ITEM_CATEGORY_PROPERTY);
	}

	@Override
	public QDataItemCategory getDataItemCategory() {
		return getDataItemCategory(false).orElse(null);
	}

	/**
	 * The hidden category is kept on the matrix while it is removed from the matrix's categories,
	 * so endConfiguration and revealHiddenItemCategory can move it out and back.
	 */
	private Optional<QDataItemCategory> getHiddenDataItemCategory() {
		return Optional.ofNullable(matrix.get(Properties.HIDDEN_ITEM_CATEGORY_PROPERTY))
				.map(c -> c.getInterface(QDataItemCategory.class));
	}

	/**
	 * Visible categories win; the hidden one is returned only when includeHidden is true and no
	 * visible data item category exists.
	 */
	public Optional<QDataItemCategory> getDataItemCategory(boolean includeHidden) {
		Optional<QDataItemCategory> dataCat = matrix.getCategories().stream()
				.map(cat -> AdaptableUtilities.getInterface(cat, QDataItemCategory.class))
				.filter(Objects::nonNull).findAny();
		if (!dataCat.isPresent() && includeHidden) {
			dataCat = getHiddenDataItemCategory();
		}
		return dataCat;
	}

	protected boolean isDataItemCategory(QCategory cat) {
		return cat.get(Properties.cDataItemCategoryStateProperty) != null;
	}

	@Override
	public QMatrix getMatrix() {
		return matrix;
	}

	@Override
	public List<QQuantizedCategory> getAllQuantizedCategories() {
		return getQuantizedCategories(true);
	}

	@Override
	public List<QQuantizedCategory> getQuantizedCategories() {
		return getQuantizedCategories(false);
	}

	/**
	 * With includeAll false, only categories that report themselves as import categories of this
	 * matrix are kept, so categories shared from other queries are excluded.
	 */
	private List<QQuantizedCategory> getQuantizedCategories(boolean includeAll) {
		List<QQuantizedCategory> quantizedCategories = new ArrayList<>();
		for (QCategory category : matrix.getCategories()) {
			QQuantizedCategory quantized = AdaptableUtilities.getInterface(category,
					QQuantizedCategory.class);
			if (quantized != null && (includeAll || quantized.isDataImportCategoryInMatrix(this))) {
				quantizedCategories.add(quantized);
			}
		}
		return quantizedCategories;
	}

	/**
	 * Tries three sources in order: the table of the first data item's field, then the table of
	 * the first quantized category on the current source, then the field of a comparator term
	 * found by repeatedly taking the first child of the qualifier. The result is walked up through
	 * IHasParentTable to the outermost table, and it stays null when none of the three applies.
	 */
	@Override
	public IAggregationTable getRootTable() {
		IAggregatedDataSource dataSource = getDataSource();
		IAggregationTable table = null;
		Iterator<? extends QCategory> categories = matrix.getCategories().iterator();
		if (hasDataItems()) {
			table = getDataItems().get(0).getField().getField().getTable();
		}
		while (table == null && categories.hasNext()) {
			QCategory category = categories.next();
			QQuantizedCategory quantized = AdaptableUtilities.getInterface(category,
					QQuantizedCategory.class);
			if (quantized != null) {
				if (quantized.getDataSource() == dataSource) {
					table = quantized.getQuantizedField().getField().getTable();
				}
			}
		}
		if (table == null) {
			if (getQualifier() != null) {
				XQualifierTerm term = getQualifier();
				while (!(term instanceof XComparatorQualifierTerm)) {
					term = term.getTerms().get(0);
				}
				if (term instanceof XComparatorQualifierTerm) {
					table = ((XComparatorQualifierTerm) term).getField().getTable();
				}
			}
		}

		// For example, a nested table whose parent is itself nested ends at the top table, the
		// first one that does not implement IHasParentTable.
		while (table instanceof IHasParentTable) {
			table = ((IHasParentTable) table).getParentTable();
		}
		return table;
	}

	@Override
	public Set<IAggregatedDataSource> getDataSources() {
		// Combines the matrix's own source with the sources of every field gathered with
		// includeAll, so categories and data items still bound to other sources are counted too.
		Set<IAggregatedDataSource> sources = new HashSet<>();
		if (getDataSource() != null) {
			sources.add(getDataSource());
		}
		sources.addAll(getFields(true).stream().map(IAggregationField::getSource).collect(Collectors.toSet()));
		return sources;
	}

	@Override
	public IAggregatedDataSource getDataSource() {
		return matrix.get(DATA_SOURCE_PROPERTY);
	}

	@Override
	public IAggregatedDataSource getSource() {
		return getDataSource();
	}

	/**
	 * Recovers the data source from fields when no source property exists. It picks the source of
	 * whichever field the set iterates first, then registers the listener and defaults
	 * auto-include-all-rows to true when a row category is present.
	 */
	public void setDataSourceFromLegacyFields() {
		Set<IAggregationField> fields = getFields(true);
		if (!fields.isEmpty()) {
			IAggregatedDataSource source = fields.iterator().next().getSource();
			if (source != null) {
				matrix.set(DATA_SOURCE_PROPERTY, source);
				source.addListener(datasourceListener);
				if (getRowCategory() != null && matrix.get(AUTO_INCLUDE_ALL_ROWS_PROPERTY) == null) {
					matrix.set(AUTO_INCLUDE_ALL_ROWS_PROPERTY, true);
				}

				// make sure we have our all-rows category
				updateAllRows();
			}
		}
	}

	private Set<IAggregationField> getFields(boolean includeAll) {
		Set<IAggregationField> fields = new HashSet<>();
		gatherFields(fields, includeAll);
		return fields;
	}

	/**
	 * With includeAll false and no data source, nothing is gathered. With includeAll false, only
	 * categories on the current source contribute their primary and grouping fields. includeAll
	 * adds categories of any source, their secondary fields and the fields of data item categories
	 * not linked to the current source. Data items and qualifier fields are always added when
	 * gathering runs.
	 */
	private void gatherFields(Set<IAggregationField> fields, boolean includeAll) {
		IAggregatedDataSource dataSource = getDataSource();
		if (includeAll || dataSource != null) {
			for (QCategory category : matrix.getCategories()) {
				QQuantizedCategory quantized = AdaptableUtilities.getInterface(category,
						QQuantizedCategory.class);
				if (quantized != null) {
					if (quantized.getDataSource() == dataSource || includeAll) {
						QuantizedCategory qCat = (QuantizedCategory) quantized;
						fields.add(quantized.getQuantizedField().getField());
						qCat.getGroupings().stream().map(QueryField::getField).forEach(fields::add);
						if (includeAll) {
							qCat.getSecondaryQuantizedFields().stream().map(QueryField::getField).forEach(fields::add);
						}
					}
				}
				if (includeAll) {
					QDataItemCategory dataItemCategory = AdaptableUtilities.getInterface(category,
							QDataItemCategory.class);

					if (dataItemCategory != null) {
						if (!dataItemCategory.getDataSources().contains(getDataSource())) {
							for (QDataItem item : dataItemCategory.getDataItems(this)) {
								fields.add(item.getField().getField());
							}
						}
					}
				}
			}
			for (QDataItem item : getDataItems()) {
				fields.add(item.getField().getField());
			}
			XQualifierTerm term = getQualifier();
			// A single comparator adds its own field once for each Field argument; since fields is
			// a set, repeats collapse. Compound terms are walked recursively.
			if (term instanceof XComparatorQualifierTerm) {
				for (XQualifierExpression expression : ((XComparatorQualifierTerm) term).getArguments()) {
					if (expression instanceof XQualifierExpression.Field) {
						fields.add(((XComparatorQualifierTerm) term).getField());
					}
				}
			} else if (term != null) {
				gatherFields(fields, term);
			}
		}
	}

	/**
	 * Walks only the children of the given term, adding the field of each Field argument of every
	 * comparator found at any depth.
	 */
	void gatherFields(Set<IAggregationField> fields, XQualifierTerm qualifier) {
		for (XQualifierTerm term : qualifier.getTerms()) {
			if (term instanceof XComparatorQualifierTerm) {
				for (XQualifierExpression expression : ((XComparatorQualifierTerm) term).getArguments()) {
					if (expression instanceof XQualifierExpression.Field) {
						fields.add(((XQualifierExpression.Field) expression).getField());
					}
				}
			} else {
				gatherFields(fields, term);
			}
		}
	}

	@Override
	public boolean canModifyAggregation() {
		return cCanModifyAggregation.checkPermission(this.matrix, null);
	}

	/**
	 * With no data source any field is accepted; otherwise the current source decides whether the
	 * field is compatible with the fields already on that source. Returns false without
	 * permission.
	 */
	@Override
	public boolean canAddField(IAggregationField field) {
		boolean can = false;
		if (canModifyAggregation()) {
			IAggregatedDataSource currentSource = getDataSource();
			if (currentSource == null) {
				can = true;
			} else {
				Set<IAggregationField> currentFields = getFields(false);
				can = currentSource.isCompatibleField(currentFields, field);
			}
		}
		return can;
	}

	@Override
	public XQualifierTerm getQualifier() {
		return matrix.get(cQualifierTermProperty);
	}

	@Override
	public void setQualifier(XQualifierTerm term) {
		setQualifier(term, true);
	}

	/**
	 * Acts only on a real change: null to non-null, non-null to null, or a tree that is not
	 * equivalent. The old term is deactivated before the clone is activated against the model, and
	 * autoUpdate false lets setDataSourceNoUpdate and unlink change the qualifier without
	 * triggering a query.
	 */
	protected void setQualifier(XQualifierTerm term, boolean autoUpdate) {
		cCanModifyAggregation.assertPermission(this.matrix, null);
		XQualifierTerm oldTerm = getQualifier();
		if ((oldTerm == null && term != null) || (oldTerm != null && (term == null || !oldTerm.isEquivalentTree(term)))) {
			if (oldTerm != null) {
				oldTerm.deactivate(this);
			}
			XQualifierTerm newTerm = term == null ? null : term.clone();
			if (newTerm != null) {
				newTerm.activate(getMatrix().getModel(), this);
			}
			matrix.set(cQualifierTermProperty, newTerm);
			if (autoUpdate) {
				autoUpdate();
			}
		}
	}

	/**
	 * Unlike the end-of-transaction handlers, this runs update right away inside its own nested
	 * transaction, which rolls back on failure.
	 */
	public void autoUpdate() {
		setNeedsUpdate(true);
		if (shouldAutoUpdate() && matrix.getModel() != null) {
			invokeInNestedTransaction(() -> update(getDataSource()));
		}
	}

	@Override
	public void autoUpdateData() {
		if (hasDataItems()) {
			autoUpdateData(getDataItems());
		}
	}

	public void autoUpdateData(List<QDataItem> dataItems) {
		setNeedsUpdate(true);
		if (shouldAutoUpdate() && matrix.getModel() != null) {
			// don't wrap this in an invokeInNestedTransaction()!
			updateData(dataItems);
		}
	}

	/**
	 * Refreshes every quantized category on the given source, or every import category of this
	 * matrix when it is the matrix's own source. Cell data is then rewritten only when the source
	 * is the matrix's own. Calculation is stopped for the whole run and restarted in finally.
	 * Failures whose root cause is an AggregatorRuntimeException or a cancellation are rethrown
	 * unwrapped; others become AggregatorOperationFailedException with a message from
	 * updateErrorMessage.
	 */
	@Override
	public void update(IAggregatedDataSource dataSource) {
		if (dataSource == null) {
			return;
		}
		cCanUpdate.assertPermission(this.matrix, null);
		long start = System.currentTimeMillis();
		matrix.getModel().stopCalculation();
		try {
			CurrentSession.performInsecurely(new VoidOperation() {
				@Override
				public void execute() {
					cCanUpdate.assertPermission(matrix, null);
					if (hasDataItems()) {
						// With data items present, an invalid data location aborts the update
						// before any category is touched.
						if (!getImportOptions().getDataLocation().isValid()) {
							throw new AggregatorRuntimeException(
									Messages.getString("AggregationMatrix_InvalidDataLocationUpdateException")); //$NON-NLS-1$
						}
					}
					TimingHarness.enter("Update from Source", TIMING_HARNESS_TAG); //$NON-NLS-1$

					TaskProgress.update(Messages.getString("AggregationMatrix_PhaseUpdateCategories")); //$NON-NLS-1$
					for (QCategory category : matrix.getCategories()) {
						QQuantizedCategory quantized = (QQuantizedCategory) category
								.getInterface(QuantizedCategory.class);
						if (quantized != null) {
							if ((dataSource == quantized.getDataSource())
									|| (getDataSource() == dataSource && quantized.isDataImportCategoryInMatrix(AggregationMatrix.this))) {
								quantized.update();
							}
						}
					}

					if (hasDataItems() && getDataSource() == dataSource) {
						updateData();
					}

					setNeedsUpdate(false);
					matrix.set(LAST_UPDATED_PROPERTY, new Date());
					AggregationMatrix.this.notify(QAggregationMatrix.Listener.class,
							l -> l.matrixDidUpdate(AggregationMatrix.this));
					TimingHarness.exit("Update from Source", AggregationMatrix.TIMING_HARNESS_TAG); //$NON-NLS-1$
				}
			});
		} catch (RuntimeException e) {
			// Clears partial timing data and the warning cache so the failure is reflected in the
			// next warning computation.
			TimingHarness.clean(TIMING_HARNESS_TAG);
			clearWarningCache();
			Throwable root = ExceptionUtilities.getRootCause(e);
			if (root instanceof AggregatorRuntimeException || root instanceof OperationCanceledException) {
				throw (RuntimeException) root;
			} else {
				throw new AggregatorOperationFailedException(updateErrorMessage(e.getMessage()), e);
			}
		} finally {
			matrix.getModel().startCalculation();
		}
		logger.debug("Total Update: {}ms", System.currentTimeMillis() - start);
	}

	/**
	 * Goes through UpdateUtilities.updateMatrices rather than update(getDataSource()), after
	 * asking the audit bus to use the transaction as its own root record.
	 */
	@Override
	public void update() {
		// this is a top level update. provide for the audit to have its own record.
		AuditRecordBus.instance().setUseTransactionAsRootRecord(true);
		UpdateUtilities.updateMatrices(Collections.singleton(this));
	}

	/**
	 * Includes the matrix name only when MatrixDisclosure allows it; otherwise the generic message
	 * carries just the cause.
	 */
	private String updateErrorMessage(String cause) {
		if (MatrixDisclosure.canDiscloseName(matrix)) {
			return MessageFormat.format((Messages.getString("AggregationMatrix_UpdateErrorMsg")), matrix.getName(),
					cause);
		}
		return MessageFormat.format((Messages.getString("AggregationMatrix_UpdateErrorMsgGeneric")), cause);
	}

	/**
	 * When there are no data items, updateData(List) is skipped and needsUpdate is cleared.
	 * Otherwise a failed write that was reported to the user returns false, which leaves
	 * needsUpdate set.
	 */
	protected void updateData() {
		cCanUpdate.assertPermission(this.matrix, null);
		setNeedsUpdate(hasDataItems() && !updateData(getDataItems()));
	}

	/**
	 * Does nothing without a model. With a null category only the data is refreshed; otherwise the
	 * category's items are updated first, so the cell write sees the new item set.
	 */
	public void updateDimension(QQuantizedCategory category) {
		if (matrix.getModel() != null) {
			matrix.getModel().stopCalculation();
			TimingHarness.enter("Update Dimension", AggregationMatrix.TIMING_HARNESS_TAG);
			try {
				if (category != null) {
					category.update();
				}
				updateData();
			} finally {
				TimingHarness.exit("Update Dimension", AggregationMatrix.TIMING_HARNESS_TAG);
				matrix.getModel().startCalculation();
			}
		}
	}

	/**
	 * invokeInNestedTransaction turns every failure except cancellation into
	 * AggregatorRuntimeException, so this catch sees all other errors. With a document the user is
	 * alerted and false is returned; without one the exception reaches the caller.
	 */
	protected boolean updateData(List<QDataItem> dataItems) {
		try {
			invokeInNestedTransaction(() -> CurrentSession.performInsecurely((VoidOperation) () -> _updateData(dataItems)));
			return true;
		} catch (AggregatorRuntimeException are) {
			Throwable rootCause = ExceptionUtilities.getRootCause(are);

			QInternalModelDocument document = ((QInternalModelDocumentApplication) QInternalModelDocumentApplication.cFactory
					.getInstance()).getDocumentForModel(matrix.getModel());
			if (document != null) {
				// report the problem to the user of the document
				IUserDelegate delegate = document.getDelegate();
				delegate.alertWithDetails(Messages.getString("AggregationMatrix_DataUpdateError"), //$NON-NLS-1$
						Messages.getString("AggregationMatrix_DataUpdateErrorTitle"), //$NON-NLS-1$
						rootCause.getMessage(), false);
				return false;
			} else {
				// without a document, let the error propagate to the caller
				throw are;
			}
		}
	}

	/**
	 * Does nothing for an empty list. It builds one key-to-item-index cache per matrix category,
	 * collects the query's grouping and quantized fields, queries the source with the qualifier
	 * and writes the results through setCellData. Sub-records are suppressed until the finally, so
	 * the whole write shows as the single audit record posted just before it.
	 */
	protected void _updateData(List<QDataItem> dataItems) {
		if (!dataItems.isEmpty()) {
			logger.debug("Updating data in {}", matrix.getName());
			String updateDataDescription = "Update Data";
			TimingHarness.enter(updateDataDescription, TIMING_HARNESS_TAG);
			cCanUpdate.assertPermission(this.matrix, null);

			SimpleAuditRecordChange.postAuditRecordChange(MessageFormat
					.format(Messages.getString("AggregationMatrix.UpdateAuditDesc"), getMatrix().getName())); //$NON-NLS-1$

			SuppressRecordChange.postSuppressSubRecordChange();
			try {
				beginUpdate();
				IAggregatedDataSource source = getDataSource();
				// caches and quantizedCategories get exactly one entry per matrix category, null
				// for categories that are not quantized, so setCellData can use a list position
				// directly as the axis number.
				List<Map<Object, Integer>> caches = new ArrayList<>();
				List<QQuantizedCategory> quantizedCategories = new ArrayList<>();
				List<QuantizedField> quantizedFields = new ArrayList<>();
				List<SummarizedField> summarizedFields = new ArrayList<>();

				TaskProgress.update(Messages.getString("AggregationMatrix_PhasePreparingData")); //$NON-NLS-1$
				for (QCategory category : matrix.getCategories()) {
					QQuantizedCategory quantized = AdaptableUtilities.getInterface(category,
							QQuantizedCategory.class);
					QuantizedField qf = quantized != null ? ((QuantizedCategory) quantized).getQuantizedField(this)
							: null;
					if (quantized == null || qf == null) {
						caches.add(null);
						quantizedCategories.add(null);
					} else {

						// this is the time to look at the category values to understand the mapping of
						// categories to values based on the quantized items, not the quantized field.
						Map<Object, Integer> map = new HashMap<>();
						caches.add(map);
						for (QItem item : quantized.getCategory().getItems()) {
							Object value = item.get(Properties.cQuantizedItemValueProperty);
							if (value != null) {
								// If any item of an import category holds either marker value, the
								// whole data update stops here without querying or writing cells;
								// the timing entry is closed first because the normal exit is
								// skipped.
								if ("__TOO_MANY__".equals(value) || "__NONE__".equals(value)) {
									TimingHarness.exit(updateDataDescription, TIMING_HARNESS_TAG);
									return;
								}
								String key = AggregationUtils.getKey(item, value, quantized);
								map.put(key, item.getItemIndex());
							}
						}

						List<QuantizedField> groupings = quantized.getGroupings();
						if (groupings != null) {
							// Groupings are added last to first, then the category's own quantized
							// field, so each category's fields end with its primary field in the
							// query's field order.
							for (int ct = groupings.size() - 1; ct >= 0; ct--) {
								quantizedFields.add(groupings.get(ct));
							}
						}
						quantizedFields.add(qf);

						// this list corresponds with quantizedFields and is how a value corresponds to
						// a head of a category.
						quantizedCategories.add(quantized);
					}
				}

				for (QDataItem dataItem : dataItems) {
					summarizedFields.add(dataItem.getField());
				}

				IProgressManager manager = ThreadProgressManager.getCurrent();
				manager.update(Messages.getString("AggregationMatrix_PhaseQuerying"));

				// query and write the cells in a privileged manner
				Priv.doPrivileged(() -> {
					IQueryResults<ResultField> data;
					try {
						TimingHarness.enter("Query for Data", AggregationMatrix.TIMING_HARNESS_TAG); //$NON-NLS-1$
						manager.checkCanceled();

						XQualifierTerm qualifier = getQualifier();
						// An invalid qualifier is still passed to the query, but listeners are
						// first told it changed so warning state is refreshed.
						if (qualifier != null && !qualifier.isValid()) {
							qualifierChanged(qualifier, qualifier);
						}

						data = source.query(quantizedFields, summarizedFields, qualifier);
						TimingHarness.exit("Query for Data", AggregationMatrix.TIMING_HARNESS_TAG); //$NON-NLS-1$
					} catch (RuntimeException e) {
						TimingHarness.clean(TIMING_HARNESS_TAG);
						if (e instanceof OperationCanceledException || e instanceof AggregatorRuntimeException) {
							throw e;
						} else {
							throw new AggregatorOperationFailedException(updateErrorMessage(e.getMessage()), e);
						}
					}
					try {
						TimingHarness.enter("Update Cells", TIMING_HARNESS_TAG); //$NON-NLS-1$

						TaskProgress.update(Messages.getString("AggregationMatrix_PhaseUpdateCells")); //$NON-NLS-1$
						// Before a new configuration's first write is excluded, a history category
						// that asks for it gains a new child item, and setCellData then targets
						// that last item.
						getHistoryCategory().filter(c -> !isNewConfiguration()).filter(QInternalDataImportCategory::shouldUpdate)
								.map(QDataImportCategory::getCategory).ifPresent(QParentNode::createChildItem);
						setCellData(dataItems, caches, quantizedCategories, data);
						clearWarningCache();
						matrix.set(LAST_UPDATED_PROPERTY, new Date());
						notify(QAggregationMatrix.Listener.class, l -> l.matrixDidUpdate(AggregationMatrix.this));
						TimingHarness.exit("Update Cells", TIMING_HARNESS_TAG); //$NON-NLS-1$
					} catch (RuntimeException e) {
						TimingHarness.clean(TIMING_HARNESS_TAG);
						if (e instanceof OperationCanceledException) {
							throw e;
						} else {
							throw new AggregatorOperationFailedException(updateErrorMessage(e.getMessage()), e);
						}
					} finally {
						// The results are disposed here whether the write succeeds or fails;
						// setCellData also disposes them in its own finally.
						data.dispose();
					}
				});
				TimingHarness.exit(updateDataDescription, TIMING_HARNESS_TAG);
			} finally {
				SuppressRecordChange.postEndSuppressSubRecordChange();
			}
		}
	}

	/**
	 * Writes query rows into the cells inside one matrix.setValues call, with calculation stopped
	 * and dirty-cell tracking suspended. The coordinate starts at the data location, with the
	 * history axis on its last item. Each row positions the quantized axes through the caches,
	 * then loops over all data items, writing only the selected ones. A bitmap records the written
	 * cells so the clearing pass empties only the cells left unwritten.
	 */
	protected void setCellData(List<QDataItem> dataItems, List<Map<Object, Integer>> caches,
			List<QQuantizedCategory> quantizedCategories, IQueryResults<ResultField> data) {
		// -1 means no data item axis exists, for example while the item category is hidden, so the
		// item position is never set on the coordinate.
		int dataItemAxis = getDataItemCategory() == null ? -1 : matrix.getAxisOf(getDataItemCategory().getCategory());

		matrix.getModel().stopCalculation();
		IHasTrackedCells tracker = matrix.getInterface(IHasTrackedCells.class);
		try {
			tracker.suspendTracking();
			TaskProgress.startCanCancel();

			XCoordinate.Mutable coordinate = getImportOptions().getDataLocation().getCoordinate();
			getHistoryCategory().map(QDataImportCategory::getCategory).ifPresent(cat -> {
				coordinate.setDimensionValue(matrix.getAxisOf(cat), cat.getItemCount() - 1);
			});
			List<QDataItem> allDataItems = getDataItems();
			// When every data item is being updated, per-item membership checks are skipped and
			// dirty marks can be cleared for the whole range at once.
			boolean all = allDataItems.equals(dataItems);
			matrix.setValues(getFullDataRanges(), new IValueSetter() {
				@Override
				public void setValues(QContext context) {

					XCoordinate size = matrix.getSize();
					XCompressedBitmap bitmap = XCompressedBitmap.cFactory.create(size.product());

					int end = data.getRowCount();
					TaskProgress.beginTask(end);
					try {
						// A negative row count means the total is unknown, so progress is shown as
						// indeterminate and only cancellation is checked per row.
						if (end < 0) {
							TaskProgress.update(-1.0);
						}
						rowLoop: while (data.nextRow()) {
							if (end >= 0) {
								TaskProgress.increment();
							} else {
								TaskProgress.checkCanceled();
							}
							// position the coordinate on the quantized categories
							for (int ct = 0; ct < quantizedCategories.size(); ct++) {
								QQuantizedCategory category = quantizedCategories.get(ct);
								if (category != null) {
									Object value = AggregationUtils.getKey(data, category, AggregationMatrix.this);
									// A null key is looked up as the "__NULL__" entry. A key with
									// no matching item skips the whole row, so no cell of that row
									// is written.
									Integer index = caches.get(ct).get(value != null ? value : "__NULL__");
									if (index == null) {
										logger.error("SKIPPING: {}", value);
										continue rowLoop;
									} else {
										coordinate.setDimensionValue(ct, index);
									}
								}
							}

							for (int ct = 0; ct < allDataItems.size(); ct++) {
								QDataItem dataItem = allDataItems.get(ct);

								// if needed, set the data item index
								if (dataItemAxis != -1) {
									coordinate.setDimensionValue(dataItemAxis, dataItem.getItem().getItemIndex());
								}

								// Items not being updated get their bit set without writing, so
								// the clearing pass below keeps their existing values.
								if (all || dataItems.contains(dataItem)) {
									Object value = data.getValue(dataItem.getField());
									if (value instanceof Number) {
										context.setValue(coordinate, ((Number) value).doubleValue());
									} else if (value instanceof Date) {
										// Timestamps keep their time of day; other Date values are
										// cut to year, month and day read through a Calendar in
										// the resolver's locale, and Calendar's zero-based month
										// is shifted by one for LocalDate.
										if (DateTimeConfiguration.useDateObject()) {
											XDateTime dateTime;
											// Timestamps keep their time, other dates only their day
											if (value instanceof Timestamp) {
												dateTime = XDateTime.create(((Timestamp) value).getTime(),
														TimeZone.getDefault());
											} else {
												Calendar c = Calendar
														.getInstance(LocaleResolver.unassessedFormatDefault());
												c.setTime((Date) value);
												dateTime = XDateTime
														.createDate(LocalDate.of(c.get(Calendar.YEAR),
																c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)),
																TimeZone.getDefault());
											}
											context.setValue(coordinate,
													QValueFactory.cInstance.createDateValue(dateTime));
										} else {
											context.setValue(coordinate,
													SubxDateTime.convertMillisToSytalinDate(((Date) value).getTime()));
										}
									} else if (value != null) {
										context.setValue(coordinate, value.toString());
									}

									// A null value writes nothing and leaves its bit unset, so the
									// clearing pass empties that cell.
									if (value != null) {
										bitmap.set(coordinate.linearizedIndexIn(size));
									}
								} else {
									bitmap.set(coordinate.linearizedIndexIn(size));
								}
							}
						}
					} finally {
						TaskProgress.endTask();
					}
					// clear the cells not written above unless rows are appended or all data is kept
					if (getRowCategory() != null ? !getRowCategory().isAppendRows()
							: getImportOptions().getUpdateBehavior() != UpdateBehavior.KEEP_ALL) {
						_clearDataRanges(context, bitmap);
					}
				}
			});
			// Without a data item axis, or when every item was written, the whole range's dirty
			// marks are cleared. Otherwise each updated item gets its own copy of every range,
			// narrowed on the item axis to that item's index.
			if (all || dataItemAxis < 0) {
				getFullDataRanges().stream().forEach(tracker::clearDirtyCells);
			} else {
				for (QDataItem dataItem : dataItems) {
					getFullDataRanges().stream().map(r -> {
						int dataItemIndex = dataItem.getItem().getItemIndex();
						XRange.Mutable mutable = r.mutableCopy();
						mutable.setRange(dataItemAxis, dataItemIndex, dataItemIndex);
						return mutable;
					}).forEach(tracker::clearDirtyCells);
				}
			}
			TaskProgress.endCanCancel();
			setNeedsUpdate(false);
		} finally {
			tracker.resumeTracking();
			data.dispose();
			matrix.getModel().startCalculation();
		}
	}

	/**
	 * Requires a model, the auto-update setting, a valid data location, and the model's manager
	 * not suppressing auto-updates.
	 */
	public boolean shouldAutoUpdate() {
		return getMatrix().getModel() != null && isAutoUpdate() && hasValidConfiguration() && !XAggregatedDataSourceManager.cFactory
				.getManager(getMatrix().getModel()).isSuppressAutoUpdate();
	}

	@Override
	public boolean isAutoUpdate() {
		// A null property falls back to the live-preview preference, so a matrix that never chose
		// a value follows the global setting.
		Boolean refresh = matrix.get(cAutoRefreshProperty);
		return refresh != null ? refresh.booleanValue() : XDataNavPreferences.getPreferences().isLivePreviewOn();
	}

	@Override
	public void setAutoUpdate(boolean auto) {
		// Only a real change is stored and announced. Turning auto-update on runs autoUpdate
		// immediately, before listeners hear of the change.
		if (auto != isAutoUpdate()) {
			matrix.set(cAutoRefreshProperty, auto);
			if (auto) {
				autoUpdate();
			}
			for (QAggregationMatrix.Listener listener : getListenerArray(QAggregationMatrix.Listener.class)) {
				listener.autoUpdateDidChange(this, auto);
			}
		}
	}

	@Override
	public boolean hasValidConfiguration() {
		// True only when import options exist and their data location is non-null and valid.
		return getImportOptions() != null && getImportOptions().getDataLocation() != null
				&& getImportOptions().getDataLocation().isValid();
	}

	@Override
	public boolean canUpdate() {
		// Requires at least one data source, at least one data item or quantized category of any
		// source, and update permission.
		return !getDataSources().isEmpty() && (!getDataItems().isEmpty() || !getAllQuantizedCategories().isEmpty())
				&& cCanUpdate.checkPermission(this.matrix, null);
	}

	@Override
	public boolean needsUpdate() {
		Boolean value = matrix.get(cNeedsUpdateProperty);
		return value != null && value.booleanValue();
	}

	/**
	 * A requested true is dropped when canUpdate fails, for example when no source is set. Only
	 * real changes are stored, and each change clears the warning cache and notifies listeners.
	 */
	private void setNeedsUpdate(boolean flag) {
		flag = flag && canUpdate();
		if (flag != needsUpdate()) {
			matrix.set(cNeedsUpdateProperty, flag);

			clearWarningCache();

			for (QAggregationMatrix.Listener listener : getListenerArray(QAggregationMatrix.Listener.class)) {
				listener.needsUpdateDidChange(this, flag);
			}
		}
	}

	protected void qualifierChanged(XQualifierTerm oldTerm, XQualifierTerm newTerm) {
		clearWarningCache();
		for (QAggregationMatrix.Listener listener : getListenerArray(QAggregationMatrix.Listener.class)) {
			listener.qualifierTermDidChange(this, oldTerm, newTerm);
		}
	}

	/**
	 * A value change means the query results may differ, so an update is flagged. Any other state
	 * change only refreshes warnings and tells listeners the term changed, passing the same term
	 * as both old and new.
	 */
	protected void qualifierStateChanged(boolean valueChange) {
		if (valueChange) {
			setNeedsUpdate(true);
		} else {
			clearWarningCache();
			XQualifierTerm qualifier = getQualifier();
			for (QAggregationMatrix.Listener listener : getListenerArray(QAggregationMatrix.Listener.class)) {
				listener.qualifierTermDidChange(this, qualifier, qualifier);
			}
		}
	}

	/**
	 * Resets the stored problem to null through a ValueChange, so each data update starts with no
	 * leftover problem.
	 */
	void beginUpdate() {
		ValueChange.post(updateErrorMessage, null, v -> updateErrorMessage = v);
	}

	protected void notifyUpdateError(String errorMessage) {
		ValueChange.post(updateErrorMessage, errorMessage, v -> updateErrorMessage = v);
		for (QAggregationMatrix.Listener listener : getListenerArray(QAggregationMatrix.Listener.class)) {
			listener.updateProblemOccurred(this, errorMessage);
		}
	}

	@Override
	public String getUpdateProblem() {
		return updateErrorMessage;
	}

	public void quantizedFieldChanged(QuantizedCategory quantizedCategory) {
		autoUpdateData();
	}

	/**
	 * Only ever turns auto-update off. It does so when the source is not fast, when the all-rows
	 * category appends rows, or when a history category exists, since each of these keeps or
	 * rewrites data on every update.
	 */
	@Override
	public void updateAutoUpdateStatus() {
		boolean forceManualUpdate = getDataSource() != null && !getDataSource().isFastUpdate();
		forceManualUpdate |= getRowCategory() != null && getRowCategory().isAppendRows();
		forceManualUpdate |= getHistoryCategory().isPresent();

		if (forceManualUpdate) {
			matrix.set(cAutoRefreshProperty, false);
		}
	}

	void notifyIsUpdatableMayHaveChanged() {
		for (QAggregationMatrix.Listener listener : getListenerArray(QAggregationMatrix.Listener.class)) {
			listener.isUpdatableMayHaveChanged(this);
		}
	}

	void notifyNewQuery() {
		AggregatedDataSourceManager.getManager(matrix.getModel()).notifyQueryAdded(this);
	}

	private void notifySourceChanged() {
		AggregatedDataSourceManager.getManager(matrix.getModel()).notifyChanged();
	}

	void notifyIncludeAllRowsChanged(boolean includeAllRows) {
		for (QAggregationMatrix.Listener listener : getListenerArray(QAggregationMatrix.Listener.class)) {
			listener.includeAllRowsChanged(this, includeAllRows);
		}
	}

	/**
	 * Import options are also told they changed, with needsUpdate true, so their listener
	 * schedules a refresh.
	 */
	void notifyUseHistoryCategoryChanged(boolean useHistory) {
		for (QAggregationMatrix.Listener listener : getListenerArray(QAggregationMatrix.Listener.class)) {
			listener.useHistoryCategoryChanged(this, useHistory);
		}
		getImportOptions().notifyChanged(true);
	}

	/**
	 * Detaches the matrix from its data source. Listeners hear willSetDataSource first and
	 * auto-update is turned off so nothing re-queries mid-way. Each import category is then
	 * released: a category where this matrix is only a secondary field drops that field, while one
	 * used by no other matrix is unlinked from the old source. The data item category, import
	 * options, qualifier and every stored flag are cleared and cell tracking is disabled. Finally,
	 * listeners and the manager are told the source is gone.
	 */
	@Override
	public void unlink() {
		cCanModifyAggregation.assertPermission(this.matrix, null);
		for (QAggregationMatrix.Listener listener : getListenerArray(QAggregationMatrix.Listener.class)) {
			listener.willSetDataSource(this, null);
		}
		setAutoUpdate(false);
		IAggregatedDataSource old = getDataSource();
		CurrentSession.performInsecurely((VoidOperation) () -> {
			// disconnect import categories from the data source
			// this can remove categories if there are no more matrices using them in the
			// model.
			for (QQuantizedCategory category : getQuantizedCategories()) {
				QuantizedCategory qCat = (QuantizedCategory) category;
				if (!qCat.removeSecondaryField(this)) {
					if (qCat.getAggregationMatrices().filter(am -> am != this).count() == 0) {
						qCat.unlink(old);
					}
				}
			}

			QDataItemCategory dataItemCategory = getDataItemCategory();
			if (dataItemCategory != null) {
				dataItemCategory.unlink(old);
			}

			ImportOptions options = matrix.get(Properties.IMPORT_OPTIONS_PROPERTY);
			if (options != null) {
				ListenerChange.post(options, datasourceListener, false);
				options.unlink();
				matrix.set(Properties.IMPORT_OPTIONS_PROPERTY, null);
			}

			setQualifier(null, false);
			matrix.set(DATA_SOURCE_PROPERTY, null);
			matrix.set(cAutoRefreshProperty, null);
			matrix.set(cNeedsUpdateProperty, null);
			matrix.set(AUTO_INCLUDE_ALL_ROWS_PROPERTY, null);
			matrix.set(LAST_UPDATED_PROPERTY, null);
			matrix.getInterface(IHasTrackedCells.class).setCellTrackingEnabled(false);
		});
		for (QAggregationMatrix.Listener listener : getListenerArray(QAggregationMatrix.Listener.class)) {
			listener.didSetDataSource(this, old, null);
		}

		AggregatedDataSourceManager.getManager(matrix.getModel()).notifyQueryUnlinked(this, old);

		notifyIsUpdatableMayHaveChanged();
	}

	/**
	 * isRowCategory is an instanceof check, so the filter ensures that every element reaching the
	 * cast is an AllRowsCategory.
	 */
	@Override
	public AllRowsCategory getRowCategory() {
		return matrix.getCategories().stream()
				.map(cat -> cat.getInterface(QQuantizedCategory.class)).filter(Objects::nonNull)

				.filter(this::isRowCategory).map(AllRowsCategory.class::cast).findAny().orElse(null);
	}

	/**
	 * Only a history category bound to the current data source counts; history categories of other
	 * sources are ignored.
	 */
	@Override
	public Optional<QImportHistoryCategory> getHistoryCategory() {
		return matrix.getCategories().stream()
				.map(cat -> cat.getInterface(QImportHistoryCategory.class))
				.filter(Objects::nonNull).filter(cat -> cat.getDataSource().equals(getDataSource())).findAny();
	}

	public boolean isRowCategory(QDataImportCategory cat) {
		return cat instanceof AllRowsCategory;
	}

	/**
	 * Runs the operation in its own transaction, rolling it back on cancellation or
	 * failure.
	 *
	 * @param operation the operation to run
	 */
	private void invokeInNestedTransaction(VoidOperation operation) {
		// The cancellation check after the operation makes a cancel requested while the operation
		// ran roll the transaction back instead of committing. A cancellation is rethrown as is,
		// after the progress manager's cancel state is suppressed. Every other Throwable is rolled
		// back and wrapped in AggregatorRuntimeException.
		ITransaction transaction = TransactionManager.instance().begin();
		try {
			operation.perform();
			ThreadProgressManager.getCurrent().checkCanceled();
			TransactionManager.instance().commit(transaction);
		} catch (OperationCanceledException e) {
			ThreadProgressManager.getCurrent().suppressCancel();
			TransactionManager.instance().rollback(transaction, e);
			throw e;
		} catch (Throwable t) {
			TransactionManager.instance().rollback(transaction, t);
			throw new AggregatorRuntimeException(t);
		}
	}

	/**
	 * Checks, without changing anything, which fields of this matrix the candidate source could
	 * not resolve. Categories on the current source have their primary, grouping and descriptor
	 * fields checked. Categories on other sources have only their secondary fields that belong to
	 * the current source checked. Data item fields and every filter field are checked as well. A
	 * field the source cannot map for summarization produces a warning entry instead of a
	 * missing-field entry.
	 */
	@Override
	public List<ValidationError> validateDataSource(IAggregatedDataSource dataSource) {
		IAggregatedDataSource myDataSource = getDataSource();

		List<ValidationError> errors = new ArrayList<>();
		for (QCategory category : matrix.getCategories()) {
			QInternalQuantizedCategory quantized = AdaptableUtilities.getInterface(category,
					QInternalQuantizedCategory.class);
			if (quantized != null && !isRowCategory(quantized)) {
				if (quantized.getDataSource() == myDataSource) {
					IAggregationField field = quantized.getQuantizedField().getField();
					if (!dataSource.canResolveField(field)) {
						// Without secondary fields a missing primary field is an error; with
						// secondary fields only a warning naming the field's source is produced.
						if (quantized.getSecondaryQuantizedFields().isEmpty()) {
							errors.add(new ValidationError(ValidationError.Type.CATEGORY_FIELD,
									MessageFormat.format(Messages.getString("AggregationMatrix.MissingCategoryField"), //$NON-NLS-1$
											field.getName(), category.getName(), getMatrix().getName())));
						} else {
							// warn if the import category no longer has a valid source

							errors.add(new ValidationError(ValidationError.Type.CATEGORY_FIELD,
									MessageFormat.format(
											Messages.getString("AggregationMatrix.MissingSecondaryFieldWarning"), //$NON-NLS-1$
											category.getName(), field.getName(), field.getSource().getLabel())));
						}
					}

					for (QuantizedField qf : quantized.getGroupings()) {
						if (!dataSource.canResolveField(qf.getField())) {
							errors.add(new ValidationError(ValidationError.Type.CATEGORY_FIELD,
									MessageFormat.format(Messages.getString("AggregationMatrix.MissingGroupField"), //$NON-NLS-1$
											qf.getField().getName(), category.getName(), getMatrix().getName())));
						}
					}

					for (SummarizedField sf : quantized.getItemDescriptorFields()) {
						if (!dataSource.canResolveField(sf.getField())) {
							errors.add(new ValidationError(ValidationError.Type.CATEGORY_FIELD,
									MessageFormat.format(
											Messages.getString("AggregationMatrix.MissingDescriptorField"), //$NON-NLS-1$
											sf.getField().getName(), category.getName(), getMatrix().getName())));
						} else if (!AggregationUtils.canMapSummarizedField(sf, dataSource)) {
							errors.add(new ValidationError(ValidationError.Type.CATEGORY_FIELD,
									MessageFormat.format(
											Messages.getString("AggregationMatrix.ItemDescriptorSummarizationWarn"), //$NON-NLS-1$
											category.getName(), getMatrix().getName())));
						}
					}
				} else {
					for (QuantizedField fld : quantized.getSecondaryQuantizedFields()) {
						if (fld.getField().getSource() == myDataSource
								&& !dataSource.canResolveField(fld.getField())) {
							errors.add(new ValidationError(ValidationError.Type.CATEGORY_FIELD,
									MessageFormat.format(
											Messages.getString("AggregationMatrix.MissingSecondaryFieldWarning"), //$NON-NLS-1$
											category.getName(), fld.getField().getName(),
											fld.getField().getSource().getLabel())));
						}
					}
				}
			}
			QDataItemCategory dataItemCategory = AdaptableUtilities.getInterface(category,
					QDataItemCategory.class);
			if (dataItemCategory != null && dataItemCategory.hasDataItems()) {
				for (QDataItem di : dataItemCategory.getDataItems(this)) {
					if (!dataSource.canResolveField(di.getField().getField())) {
						errors.add(new ValidationError(ValidationError.Type.ITEM_FIELD,
								MessageFormat.format(Messages.getString("AggregationMatrix.MissingDataItemField"), //$NON-NLS-1$
										di.getField().getField().getName(), di.getItem().getName(),
										getMatrix().getName())));
					} else {
						if (!AggregationUtils.canMapSummarizedField(di.getField(), dataSource)) {
							errors.add(new ValidationError(ValidationError.Type.ITEM_FIELD,
									MessageFormat.format(Messages.getString("AggregationMatrix.SummarizationWarning"), //$NON-NLS-1$
											di.getItem().getName(), getMatrix().getName())));
						}
					}
				}
			}
		}
		if (getQualifier() != null) {
			visit(getQualifier(), qt -> {
				for (int ct = 0; ct < qt.getArguments().size(); ct++) {
					XQualifierExpression exp = qt.getArguments().get(ct);
					if (exp instanceof XQualifierExpression.GroupedField) {
						XQualifierExpression.GroupedField field = (XQualifierExpression.GroupedField) exp;
						if (!dataSource.canResolveField(field.getField())) {
							errors.add(new ValidationError(ValidationError.Type.FILTER_FIELD,
									MessageFormat.format(Messages.getString("AggregationMatrix.MissingFilterField"), //$NON-NLS-1$
											field.getField().getName(), getMatrix().getName())));
						}
					} else if (exp instanceof XQualifierExpression.Field) {
						XQualifierExpression.Field field = (XQualifierExpression.Field) exp;
						if (!dataSource.canResolveField(field.getField())) {
							errors.add(new ValidationError(ValidationError.Type.FILTER_FIELD,
									MessageFormat.format(Messages.getString("AggregationMatrix.MissingFilterField"), //$NON-NLS-1$
											field.getField().getName(), getMatrix().getName())));
						}
					}
				}
			});
		}
		return errors;
	}

	/**
	 * Run before a source is set for the first time. It throws if a row category belongs to a
	 * different source, if more than one row category exists, or if more than one data item
	 * category exists.
	 */
	private void checkCategoryInvariants(IAggregatedDataSource newDataSource) {
		int rowCategoryCount = 0;
		int dataItemCategoryCount = 0;
		for (QCategory cat : matrix.getCategories()) {
			QQuantizedCategory qCat = cat.getInterface(QQuantizedCategory.class);
			if (qCat != null && isRowCategory(qCat)) {
				if (qCat.getDataSource() != newDataSource) {
					throw new AggregatorOperationFailedException(
							MessageFormat.format(Messages.getString("AggregationMatrix.InvariantViolationAllRowsSource"), //$NON-NLS-1$
									cat.getName()));
				}
				rowCategoryCount += 1;
			}
			QDataItemCategory dataCat = cat.getInterface(QDataItemCategory.class);
			if (dataCat != null) {
				dataItemCategoryCount += 1;
			}
		}

		if (rowCategoryCount > 1) {
			throw new AggregatorOperationFailedException(
					Messages.getString("AggregationMatrix.InvariantViolationAllRows")); //$NON-NLS-1$
		}

		if (dataItemCategoryCount > 1) {
			throw new AggregatorOperationFailedException(
					Messages.getString("AggregationMatrix.InvariantViolationDataItemCats")); //$NON-NLS-1$
		}
	}

	@Override
	public void setDataSource(IAggregatedDataSource ds) {
		setDataSource(ds, false);
	}

	@Override
	public void setDataSource(IAggregatedDataSource ds, boolean removeUnmapped) {
		boolean auto = isAutoUpdate();
		boolean newQuery = getDataSource() == null;

		if (newQuery) {
			checkCategoryInvariants(ds);
		}

		setAutoUpdate(false);

		setDataSourceNoUpdate(ds, removeUnmapped, newQuery);

		setAutoUpdate(auto);

		// refresh the all-rows category for a new query or when it is no longer allowed
		if (newQuery || (isIncludeAllRows() && !canIncludeAllRows())) {
			updateAllRows();
		}
	}

	/**
	 * Remaps the matrix onto ds without running an update. Data items get field copies in ds, and
	 * import categories remap or report null to be removed. The qualifier is re-resolved against
	 * ds, and the source property and listener are set. Listeners hear willSetDataSource before
	 * anything changes and didSetDataSource after. The manager is told of a new query or a changed
	 * source.
	 */
	public void setDataSourceNoUpdate(IAggregatedDataSource ds, boolean removeUnmapped, boolean newQuery) {
		for (QAggregationMatrix.Listener listener : getListenerArray(QAggregationMatrix.Listener.class)) {
			listener.willSetDataSource(this, ds);
		}
		IAggregatedDataSource dataSource = getDataSource();

		DataItemCategory dataCat = (DataItemCategory) getDataItemCategory(true).orElse(null);
		// Old fields are released only when the source is unchanged or this matrix is the only one
		// linked to the old source, so matrices that share a data item category keep their fields.
		boolean removeOldIfNoLongerReferenced = dataCat != null
				&& (ds == dataSource || dataCat.getNumberOfMatricesLinkedToDataSource(dataSource) == 1);
		if (dataCat != null) {
			for (QDataItem di : getDataItems()) {
				SummarizedField copy = di.getField().createCopyIn(ds);
				if (copy == null) {
					// remove if (1) there is no mapping in the new data source
					// and (2) we are allowed to remove it
					if (removeOldIfNoLongerReferenced && di.unlink(dataSource) && removeUnmapped) {
						// remove the item as well
						removeDataItem(di);
					}
				} else {
					// update or add if (1) there is a data item field for the new source
					di.setField(copy, removeOldIfNoLongerReferenced, false);
				}
			}
		}

		for (QInternalDataImportCategory category : getImportCategories().collect(Collectors.toList())) {
			if (category.updateForDataSourceChange(this, dataSource, ds, removeUnmapped) == null) {
				matrix.removeCategory(category.getCategory());
			}
		}

		if (dataCat != null) {
			DataItemCategory.attemptToRendezvousFields(this, dataCat);
			// With no data items left, the data location is pointed at the data item category, but
			// only when that category is visible in the matrix.
			if (!dataCat.hasDataItems()) {
				if (matrix.getCategories().contains(dataCat.getCategory())) {
					getImportOptions().updateDataLocation(dataCat.getCategory());
				}
			}
		}

		XQualifierTerm term = getQualifier();
		if (term != null) {
			// The qualifier is cloned before resolving because resolveQualifierFields edits terms
			// in place. Any field that cannot be resolved drops the whole qualifier rather than
			// keeping a partial filter.
			try {
				term = term.clone();
				resolveQualifierFields(term, ds);
			} catch (MissingFieldException e) {
				term = null;
			}
		}

		// The source is stored before setQualifier so the new term is activated while the matrix
		// already points at ds.
		matrix.set(AggregationMatrix.DATA_SOURCE_PROPERTY, ds);
		setQualifier(term, false);

		if (ds != null) {
			ds.addListener(WeakReferenceListener.create(datasourceListener));
			// An explicit earlier auto-update choice is kept; only a matrix with none gets the
			// live-preview preference.
			if (matrix.get(cAutoRefreshProperty) == null) {
				matrix.set(cAutoRefreshProperty, XDataNavPreferences.getPreferences().isLivePreviewOn());
			}
		}

		updateAutoUpdateStatus();

		for (QAggregationMatrix.Listener listener : getListenerArray(QAggregationMatrix.Listener.class)) {
			listener.didSetDataSource(this, dataSource, ds);
		}

		if (newQuery) {
			notifyNewQuery();
		} else {
			notifySourceChanged();
		}
	}

	/**
	 * Removing the last child of a parent removes the parent instead, walking up. For example, an
	 * item that is the only child of a group, which is the only child of its category, removes the
	 * whole category.
	 */
	private void removeNode(QMatrix matrix, QNode node) {
		QParentNode parent = node.getParent();
		if (parent.getChildCount() == 1) {
			if (parent instanceof QCategory) {
				matrix.removeCategory((QCategory) parent);
			} else {
				removeNode(matrix, parent);
			}
		} else {
			parent.removeChildNode(node);
		}
	}

	/**
	 * Edits the given term in place, replacing each Field and GroupedField argument with the field
	 * resolved in ds; grouped fields keep their quantizer. The first unresolvable field throws
	 * MissingFieldException, leaving earlier arguments already replaced.
	 */
	public static void resolveQualifierFields(XQualifierTerm term, IAggregatedDataSource ds)
			throws MissingFieldException {
		visit(term, qt -> {
			for (int ct = 0; ct < qt.getArguments().size(); ct++) {
				XQualifierExpression exp = qt.getArguments().get(ct);
				if (exp instanceof XQualifierExpression.GroupedField) {
					XQualifierExpression.GroupedField field = (XQualifierExpression.GroupedField) exp;
					if (!ds.canResolveField(field.getField())) {
						throw new MissingFieldException("MISSING_FIELD!");
					}
					XQualifierExpression newExp = XQualifierExpression.GroupedField.cFactory.create(
							ds.resolveField(field.getField()),
							((XQualifierExpression.GroupedField) exp).getQuantizer());
					qt.setArgument(ct, newExp);
				} else if (exp instanceof XQualifierExpression.Field) {
					XQualifierExpression.Field field = (XQualifierExpression.Field) exp;
					if (!ds.canResolveField(field.getField())) {
						throw new MissingFieldException("MISSING_FIELD!");
					}
					XQualifierExpression newExp = XQualifierExpression.Field.cFactory
							.create(ds.resolveField(field.getField()));
					qt.setArgument(ct, newExp);
				}
			}
		});
	}

	/**
	 * Depth-first walk that passes only comparator terms to the consumer; compound terms are just
	 * descended.
	 */
	protected static void visit(XQualifierTerm term, Consumer<XComparatorQualifierTerm> termConsumer)
			throws MissingFieldException {
		if (term instanceof XComparatorQualifierTerm) {
			termConsumer.accept(((XComparatorQualifierTerm) term));
		} else {
			for (XQualifierTerm child : term.getTerms()) {
				visit(child, termConsumer);
			}
		}
	}

	/**
	 * Allowed only when every import category is either the row category itself or a data item
	 * category, for example not when some field category is present.
	 */
	@Override
	public boolean canIncludeAllRows() {
		return getImportCategories().filter(cat -> !isRowCategory(cat) && !isDataItemCategory(cat.getCategory()))
				.count() == 0;
	}

	@Override
	public boolean isIncludeAllRows() {
		return getRowCategory() != null;
	}

	@Override
	public boolean isAutoIncludeAllRows() {
		Boolean value = matrix.get(AUTO_INCLUDE_ALL_ROWS_PROPERTY);
		return value != null && value;
	}

	@Override
	public void setAutoIncludeAllRows(boolean flag) {
		if (canModifyAggregation()) {
			ValueChange.post(matrix.get(AUTO_INCLUDE_ALL_ROWS_PROPERTY), flag,
					v -> matrix.set(AUTO_INCLUDE_ALL_ROWS_PROPERTY, v));

			updateAllRows();
		}
	}

	// Removes the all-rows category, if any, and updates the data
	public void removeAllRowsPreemptively() {
		QQuantizedCategory rowCategory = getRowCategory();
		if (rowCategory != null) {
			// The flag is held while the category is removed and data refreshed, so _updateAllRows
			// running meanwhile takes its removal branch instead of its add check.
			isUpdatingAllRows = true;
			try {
				matrix.removeCategory(rowCategory.getCategory());
				autoUpdateData();
				notifyIncludeAllRowsChanged(false);
			} finally {
				isUpdatingAllRows = false;
			}
		}
	}

	/**
	 * _updateAllRows runs from afterRedo. The firstAfter flag limits it to the first such call on
	 * this change object, so later redos of the change do not run it again.
	 */
	void updateAllRows() {
		new StubChange() {
			boolean firstAfter = true;

			@Override
			public void afterRedo() {
				if (firstAfter) {
					firstAfter = false;
					CurrentSession.performInsecurely((VoidOperation) () -> _updateAllRows());
				}
			}
		}.post();
	}

	/**
	 * When the auto flag is on and all-rows is allowed, or when no row category exists and no
	 * all-rows change is in progress, it may add. Adding needs a source and a model, and either no
	 * row category or one on a different source, which is replaced. Every other case, for example
	 * a row category that is no longer allowed, removes the row category and refreshes the data.
	 * Both paths are grouped under one compound audit record.
	 */
	private void _updateAllRows() {
		IAggregatedDataSource dataSource = getDataSource();
		QQuantizedCategory rowCategory = getRowCategory();
		if (canIncludeAllRows() && isAutoIncludeAllRows() || (rowCategory == null && !isUpdatingAllRows)) {
			if (canIncludeAllRows() && isAutoIncludeAllRows() && dataSource != null && matrix.getModel() != null
					&& (rowCategory == null || rowCategory.getDataSource() != getDataSource())) {
				// add it
				String addDescription = MessageFormat
						.format(Messages.getString("AggregationMatrix.AddAllRowsAuditDesc"), getMatrix().getName()); //$NON-NLS-1$
				CompoundAuditRecord auditRecord = CompoundAuditRecord.beginCompoundRecord(addDescription);
				try {
					isUpdatingAllRows = true;
					if (rowCategory != null) {
						matrix.removeCategory(rowCategory.getCategory());
					}
					IAggregationTable table = dataSource.getTable();
					IAggregationField rowField = table.getRowField();
					// create all-rows without reporting it
					SuppressRecordChange.postSuppressSubRecordChange();
					// The new category quantizes the table's row field with that field's default
					// quantizer and is added under suppressed sub-records, so only the compound
					// record describes it.
					QQuantizedCategory newRowCategory = QQuantizedCategory.cFactory
							.create(new QuantizedField(rowField, (IQuantizer) rowField.getDefaultQuantizer().create()));
					newRowCategory.getCategory().set(QInternalFullProjection.categoryAxisHint, "row");
					matrix.addCategory(newRowCategory.getCategory());
					// drop the suppression
					SuppressRecordChange.postEndSuppressSubRecordChange();
					// fill the new category and the matrix data
					updateDimension(newRowCategory);
					notifyIncludeAllRowsChanged(true);
				} finally {
					auditRecord.endRecord();
					isUpdatingAllRows = false;
				}
			}
		} else {
			// remove it
			String removeDescription = MessageFormat
					.format(Messages.getString("AggregationMatrix.RemoveAllRowsAuditDesc"), getMatrix().getName()); //$NON-NLS-1$
			CompoundAuditRecord auditRecord = CompoundAuditRecord.beginCompoundRecord(removeDescription);
			try {
				isUpdatingAllRows = true;
				if (rowCategory != null) {
					matrix.removeCategory(rowCategory.getCategory());
				}
				autoUpdateData();
				notifyIncludeAllRowsChanged(false);
			} finally {
				auditRecord.endRecord();
				isUpdatingAllRows = false;
			}
		}
	}

	@Override
	public QImportQueryConfiguration getConfiguration() {
		return getConfigurationIn(null);
	}

	/**
	 * Builds a configuration snapshot. With a projection, categories are taken in row, column and
	 * page axis order; otherwise in matrix order. Quantized and history categories count only on
	 * the current source, and a data item category only when it has items. A hidden item category
	 * is added last when no visible one exists. The name comes from the model's manager when a
	 * model exists.
	 */
	@Override
	public QImportQueryConfiguration getConfigurationIn(QInternalFullProjection projection) {
		List<QImportCategoryConfiguration> importCategories = new ArrayList<>();
		IAggregatedDataSource dataSource = getDataSource();

		// use the category order of the projection when one is given
		List<? extends QCategory> allCategoriesInOrder = (projection == null) ? matrix.getCategories()
				: Stream.<QInternalCategoryAxis>of(projection.getRowAxis(), projection.getColumnAxis(), projection.getPageAxis()) //
						.flatMap(axis -> axis.getCategories().stream()).collect(Collectors.toList());

		for (QCategory cat : allCategoriesInOrder) {
			QuantizedCategory quantized = AdaptableUtilities.getInterface(cat,
					QuantizedCategory.class);
			DataItemCategory data = (DataItemCategory) AdaptableUtilities.getInterface(cat,
					QDataItemCategory.class);
			ImportHistoryCategory history = (ImportHistoryCategory) AdaptableUtilities.getInterface(cat,
					QImportHistoryCategory.class);
			if (quantized != null && quantized.getDataSource() == dataSource) {
				importCategories.add(quantized.getConfigurationIn(projection));
			} else if (data != null && !data.getDataItems(this).isEmpty()) {
				importCategories.add(data.getConfigurationIn(projection, this));
			} else if (history != null && history.getDataSource() == dataSource) {
				importCategories.add(history.getConfigurationIn(projection));
			}
		}
		if (getDataItemCategory() == null) {
			getHiddenDataItemCategory().ifPresent(hiddenCat -> importCategories
					.add(((DataItemCategory) hiddenCat).getConfigurationIn(projection, this)));
		}

		String name = MessageFormat.format(Messages.getString("AggregationMatrix.QueryName"), matrix.getName()); //$NON-NLS-1$
		if (matrix.getModel() != null) {
			XAggregatedDataSourceManager manager = XAggregatedDataSourceManager.cFactory
					.getManager(matrix.getModel());
			name = manager.getNameForQuery(matrix);
		}

		return QImportQueryConfiguration.create(name).source(dataSource).importCategories(importCategories)
				.qualifier(getQualifier()).autoUpdate(isAutoUpdate()).autoIncludeAllRows(isAutoIncludeAllRows())
				.importOptions(getImportOptions());
	}

	/**
	 * Both properties are cleared inside one NotifyChange so observers see a single change, then
	 * warning listeners are told to re-read.
	 */
	public void clearWarningCache() {
		// bulk all of these together and send them out in a single change
		NotifyChange.post(() -> {
			matrix.set(WARNING_LEVEL_PROPERTY, null);
			matrix.set(WARNING_MESSAGE_PROPERTY, null);
		});

		for (IHasWarningLevel.WarningListener wl : getListenerArray(IHasWarningLevel.WarningListener.class)) {
			wl.warningMayHaveChanged(this);
		}
	}

	/**
	 * Only marks the cache stale; the rebuild happens on the next ensureWarningCache call.
	 */
	@Override
	public void forceWarningReparse() {
		matrix.set(WARNING_CACHE_STALE_PROPERTY, true);
	}

	/**
	 * Rebuilds the cache when it is empty or marked stale, and only when a source is set.
	 * Priority: an invalid qualifier or an invalid data location is an Error, a pending update is
	 * a Warning, a stored update problem is Critical, and otherwise None with no message. The
	 * stale marker is cleared only if a level was already cached, so a marker set while the cache
	 * was empty also causes the next call to rebuild.
	 */
	public void ensureWarningCache() {
		if (getDataSource() != null
				&& (matrix.get(WARNING_LEVEL_PROPERTY) == null || matrix.get(WARNING_CACHE_STALE_PROPERTY) != null)) {
			// only clear the stale marker when there is already data in the cache.
			if (matrix.get(WARNING_LEVEL_PROPERTY) != null) {
				matrix.set(WARNING_CACHE_STALE_PROPERTY, null);
			}

			IHasWarningLevel.WarningLevel level = IHasWarningLevel.WarningLevel.None;
			String message = null;
			if (getQualifier() != null && !getQualifier().isValid()) {
				level = IHasWarningLevel.WarningLevel.Error;
				message = Messages.getString("AggregationMatrix.InvalidQualifierMsg"); //$NON-NLS-1$
			} else if (!getImportOptions().getDataLocation().isValid()) {
				level = IHasWarningLevel.WarningLevel.Error;
				message = Messages.getString("AggregationMatrix_InvalidDataLocationWarningIndicatorTooltip"); //$NON-NLS-1$
			}
			else if (needsUpdate()) {
				level = IHasWarningLevel.WarningLevel.Warning;
				message = Messages.getString("AggregationMatrix.NeedsUpdateMsg"); //$NON-NLS-1$
			} else if (getUpdateProblem() != null) {
				level = IHasWarningLevel.WarningLevel.Critical;
				message = getUpdateProblem();
			}

			if (message != null) {
				// Messages are wrapped in a div element; a None level keeps a null message.
				message = MessageFormat.format("<div>{0}</div>", message);
			}
			matrix.set(WARNING_LEVEL_PROPERTY, level);
			matrix.set(WARNING_MESSAGE_PROPERTY, message);
		}
	}

	public IHasWarningLevel.WarningLevel getWarningLevel() {
		if (getDataSource() == null) {
			return IHasWarningLevel.WarningLevel.None;
		}
		ensureWarningCache();
		return matrix.get(AggregationMatrix.WARNING_LEVEL_PROPERTY);
	}

	public String getWarningMessage() {
		if (getDataSource() == null) {
			return null;
		}
		ensureWarningCache();
		return matrix.get(AggregationMatrix.WARNING_MESSAGE_PROPERTY);
	}

	@Override
	public synchronized ImportOptions getImportOptions() {
		ImportOptions options = matrix.get(Properties.IMPORT_OPTIONS_PROPERTY);
		if (options == null) {
			options = new ImportOptions();
			matrix.set(Properties.IMPORT_OPTIONS_PROPERTY, options);
			optionsListener = null;
		}
		if (optionsListener == null) {
			optionsListener = new ImportOptions.Listener() {
				@Override
				public void importOptionChanged(ImportOptions sender, boolean needsUpdate) {
					if (!inConfiguration()) {
						endConfiguration();
					}
					if (needsUpdate) {
						setNeedsUpdate(true);
						updateAutoUpdateStatus();
						autoUpdateAtEndOfTransaction();
					}
					clearWarningCache();
				};
			};
			ListenerChange.post(options, optionsListener, true);
		}
		options.setMatrix(this);
		return options;
	}

	/**
	 * True when this import would clear its ranges and some non-calculated cell inside the ranges
	 * for the new location is not empty.
	 */
	public boolean wouldClearUserDataIn(XCoordinate newDataLocation) {
		return desiresClearedDataRanges() && !getFullDataRangesFor(newDataLocation).stream() //
				.flatMap(XRange::stream) //
				.filter(loc -> !((QInternalMatrix) matrix).isCalculated(loc)) //
				.map(matrix::getCell) //
				.allMatch(QCell::isEmpty);
	}

	/**
	 * With all-rows, history is kept only when rows are appended; otherwise it is kept whenever a
	 * history category exists.
	 */
	@Override
	public boolean keepsHistoricalData() {
		return isIncludeAllRows() ? getRowCategory().isAppendRows() : getHistoryCategory().isPresent();
	}

	/**
	 * A new configuration always clears, so the first write never mixes with older cell contents.
	 */
	public boolean desiresClearedDataRanges() {
		return hasDataItems() && (isNewConfiguration() || !keepsHistoricalData());
	}

	@Override
	public void clearDataRangesIfDesired() {
		// A null bitmap makes _clearDataRanges empty every cell of the ranges. Dirty marks are
		// cleared too, with calculation stopped and tracking suspended until the finally.
		if (desiresClearedDataRanges()) {
			IProgressManager manager = ThreadProgressManager.getCurrent();
			manager.startCanCancel();
			matrix.getModel().stopCalculation();
			IHasTrackedCells tracker = matrix.getInterface(IHasTrackedCells.class);
			tracker.suspendTracking();
			try {
				CurrentSession.performInsecurely((VoidOperation) () -> {
					matrix.setValues(getFullDataRanges(), (IValueSetter.QContext context) -> _clearDataRanges(context, null));
					getFullDataRanges().stream().forEach(tracker::clearDirtyCells);
				});
			} finally {
				tracker.resumeTracking();
				matrix.getModel().startCalculation();
				manager.endCanCancel();
			}
		}
	}

	/**
	 * Empties each cell of the data ranges that has no bit set in the bitmap, or every cell when
	 * the bitmap is null. Progress is counted against the whole matrix size. For example, a size
	 * product of 500 gives a step of 5.0, so progress advances at counts 0, 5, 10 and so on.
	 */
	private void _clearDataRanges(IValueSetter.QContext context, XCompressedBitmap bitmap) {
		XCoordinate size = matrix.getSize();
		int r = 0;
		double end = size.product();
		TaskProgress.beginTask(Messages.getString("AggregationMatrix_ProgressMessage"), 100); //$NON-NLS-1$
		TaskProgress.startCanCancel();
		for (XRange range : getFullDataRanges()) {
			SubxIterator iterator = range.iterator();
			while (((Iterator<?>) iterator).hasNext()) {
				XCoordinate location = (XCoordinate) ((Iterator<?>) iterator).next();
				if ((r++) % (end / 100d) == 0) {
					TaskProgress.increment();
				}
				if (bitmap == null || !bitmap.get(location.linearizedIndexIn(size))) {
					context.setEmpty(location);
				}
			}
		}
		TaskProgress.endTask();
	}

	private List<XRange> getFullDataRanges() {
		return getFullDataRangesFor(getImportOptions().getDataLocation().getCoordinate());
	}

	/**
	 * Starts from the full matrix range, fixes each axis the data location specifies, and narrows
	 * a history category's axis to its last item. It then subtracts the manual ranges: items in
	 * import categories without a quantized value, and data item category items that are not data
	 * items.
	 */
	private List<XRange> getFullDataRangesFor(XCoordinate dataLocation) {
		List<XRange> manualRanges = new ArrayList<>();
		for (QCategory category : matrix.getCategories()) {
			QQuantizedCategory quantized = AdaptableUtilities.getInterface(category,
					QQuantizedCategory.class);
			if (quantized != null && quantized.getDataSource() == getDataSource()) {
				manualRanges
						.addAll(getManualRanges(category, i -> i.get(Properties.cQuantizedItemValueProperty) == null));
			}
		}

		if (getDataItemCategory() != null) {
			manualRanges.addAll(
					getManualRanges(getDataItemCategory().getCategory(), i -> QDataItem.getDataItem(i, this) == null));
		}

		XRange.Mutable fullDataRange = matrix.getFullRange();
		if (dataLocation != null) {
			fullDataRange.setWhereSpecified(dataLocation);
		}
		getHistoryCategory().map(QDataImportCategory::getCategory).ifPresent(cat -> {
			fullDataRange.setRange(matrix.getAxisOf(cat), cat.getItemCount() - 1, cat.getItemCount() - 1);
		});
		return fullDataRange.subtract(manualRanges);
	}

	/**
	 * Groups consecutive manual items into ranges along this category's axis. For example, with
	 * items 0 to 5 where 1, 2 and 5 are manual, the result covers 1 to 2 and 5 to 5.
	 */
	private List<XRange> getManualRanges(QCategory cat, Predicate<QItem> isManual) {
		List<XRange> manualRanges = new ArrayList<>();
		int startManual = -1;
		for (QItem item : cat.getItems()) {

			if (isManual.test(item)) {
				if (startManual == -1) {
					startManual = item.getItemIndex();
				}
			} else {
				if (startManual != -1) {
					manualRanges.add(createFullRange(cat, startManual, item.getItemIndex() - 1));
					startManual = -1;
				}
			}
		}
		if (startManual != -1) {
			manualRanges.add(createFullRange(cat, startManual, cat.getItemCount() - 1));
		}
		return manualRanges;
	}

	/**
	 * Returns the full matrix range narrowed on this category's axis to start through end,
	 * inclusive.
	 */
	private XRange createFullRange(QCategory cat, int start, int end) {
		XRange.Mutable range = matrix.getFullRange();
		range.setRange(matrix.getAxisOf(cat), start, end);
		return range;
	}

	@Override
	public Stream<? extends QCategory> getNonImportCategories() {
		return matrix.getCategories().stream().filter(this::isNonImportCategory);
	}

	@Override
	public boolean isNonImportCategory(QCategory cat) {
		// A category is non-import when it has no import interface or is not an import category of
		// this matrix, for example one shared from another query.
		QDataImportCategory iCat = AdaptableUtilities.getInterface(cat,
				QDataImportCategory.class);
		return iCat == null || !iCat.isDataImportCategoryInMatrix(this);
	}

	@Override
	public void setUseHistoryCategory(boolean useHistory) {
		if (!isIncludeAllRows() && useHistory) {
			// add
			if (useHistory && !getHistoryCategory().isPresent()) {
				String addDescription = MessageFormat
						.format(Messages.getString("AggregationMatrix_AddedHistoryCategoryAuditEntry"), //$NON-NLS-1$
						getMatrix().getName());
				CompoundAuditRecord auditRecord = CompoundAuditRecord.beginCompoundRecord(addDescription);
				try {
					SuppressRecordChange.postSuppressSubRecordChange();
					// The new category takes the default history name, the current source and a
					// column axis hint, and is added under suppressed sub-records so the compound
					// record describes it.
					QCategory cat = QCategory.cFactory
							.create(HistoryCategoryConfiguration.DEFAULT_HISTORY_CATEGORY_NAME);
					cat.set(Properties.HISTORY_DATA_SOURCE_PROPERTY, getDataSource());
					cat.set(QInternalFullProjection.categoryAxisHint, "column");
					matrix.addCategory(cat);
					SuppressRecordChange.postEndSuppressSubRecordChange();
					notifyUseHistoryCategoryChanged(true);
				} finally {
					auditRecord.endRecord();
				}
			}
		} else {
			// remove
			getHistoryCategory().map(QDataImportCategory::getCategory).ifPresent(historyCat -> {
				String removeDescription = MessageFormat
						.format(Messages.getString("AggregationMatrix_RemovedHistoryCategoryAuditEntry"), //$NON-NLS-1$
						getMatrix().getName());
				CompoundAuditRecord auditRecord = CompoundAuditRecord.beginCompoundRecord(removeDescription);
				try {
					SuppressRecordChange.postSuppressSubRecordChange();
					matrix.removeCategory(historyCat);
					SuppressRecordChange.postEndSuppressSubRecordChange();
					autoUpdateData();
					notifyUseHistoryCategoryChanged(false);
				} finally {
					auditRecord.endRecord();
				}
			});
		}
	}

	@Override
	public void beginBatchUpdate() {
		getImportCategories().forEach(QInternalDataImportCategory::beginBatchUpdate);
	}

	@Override
	public void endBatchUpdate() {
		getImportCategories().forEach(QInternalDataImportCategory::endBatchUpdate);
	}

	private Stream<QInternalDataImportCategory> getImportCategories() {
		return matrix.getCategories().stream().filter(cat -> !isNonImportCategory(cat))
				.map(cat -> cat.getInterface(QInternalDataImportCategory.class));
	}

	@Override
	public QDataItemCategory createDataItemCategory(List<SummarizedField> fields) {
		if (getDataItemCategory() != null) {
			throw new RuntimeException("Cannot create a second data item category");
		}
		QDataItemCategory ret = QDataItemCategory.cFactory.create(fields);
		ret.getCategory().getItems().forEach(((QInternalMatrix) matrix)::legalizeName);
		matrix.addCategory(ret.getCategory());
		if (getDataSource() != null) {
			getImportOptions().updateDataLocation(ret.getCategory());
		}
		return ret;
	}

	@Override
	public List<QDataItem> getDataItems() {
		// Includes a hidden item category, so items stay available while their category is out of
		// the matrix.
		return getDataItemCategory(true).map(itemCat -> itemCat.getDataItems(this))
				.orElse(Collections.<QDataItem>emptyList());
	}

	@Override
	public boolean hasDataItems() {
		QCategory category = findDataItemCategory();
		if (category == null) {
			return false;
		}
		IAggregatedDataSource source = getDataSource();
		for (QItem item : category.getItems()) {
			if (hasSummarizedField(item, source)) {
				return true;
			}
		}
		return false;
	}

	protected boolean hasSummarizedField(QItem item, IAggregatedDataSource source) {
		for (SummarizedField field : getDataItemFields(item)) {
			if (field.getField().getSource() == source) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the list property when present, else the single field in the data item state property,
	 * else an empty list.
	 */
	protected List<SummarizedField> getDataItemFields(QItem item) {
		List<SummarizedField> fields = item.get(Properties.DATA_ITEM_FIELDS_PROPERTY);
		if (fields == null) {
			SummarizedField field = item.get(Properties.cDataItemStateProperty);
			if (field == null) {
				return Collections.emptyList();
			} else {
				return Collections.singletonList(field);
			}
		}
		return fields;
	}

	@Override
	public boolean canAddDataItem() {
		return getDataItemCategory(true).map(IHasDataItems::canAddDataItem).orElse(false);
	}

	@Override
	public QDataItem addDataItem(int itemIndex, SummarizedField dataItem) {
		return getDataItemCategory(true).map(cat -> {
			revealHiddenItemCategory();
			return cat.addDataItem(itemIndex, dataItem);
		}).orElse(null);
	}

	@Override
	public List<QDataItem> addDataItems(int itemIndex, List<SummarizedField> dataItems) {
		return getDataItemCategory(true).map(cat -> {
			revealHiddenItemCategory();
			return cat.addDataItems(itemIndex, dataItems);
		}).orElse(Collections.emptyList());
	}

	/**
	 * A visible category loses the item's node, possibly walking up through removeNode. A hidden
	 * category that holds the item is dropped as a whole.
	 */
	private void removeDataItem(QDataItem dataItem) {
		QDataItemCategory cat = getDataItemCategory();
		if (cat != null) {
			removeNode(matrix, dataItem.getItem());
		} else if (getDataItems().contains(dataItem)) {
			matrix.set(Properties.HIDDEN_ITEM_CATEGORY_PROPERTY, null);
		}
	}

	/**
	 * Puts the hidden item category back at its saved axis, or appends it after the last category
	 * when no axis was saved. Names are legalized first because other categories or items may have
	 * taken them while it was hidden.
	 */
	private void revealHiddenItemCategory() {
		if (getDataItemCategory() == null && hasDataItems()) {
			CurrentSession.performInsecurely((VoidOperation) () -> {
				QInternalMatrix mat = (QInternalMatrix) matrix;
				QCategory cat = matrix.get(Properties.HIDDEN_ITEM_CATEGORY_PROPERTY);
				int axis = Optional
						.ofNullable(matrix.get(Properties.HIDDEN_ITEM_CATEGORY_AXIS_PROPERTY))
						.orElse(matrix.getCategories().size());
				matrix.set(Properties.HIDDEN_ITEM_CATEGORY_PROPERTY, null);
				matrix.set(Properties.HIDDEN_ITEM_CATEGORY_AXIS_PROPERTY, null);

				cat.getItems().forEach(mat::legalizeName);
				mat.legalizeName(cat);
				((Matrix) matrix)._addCategory((Category) cat, axis);
			});
		}
	}

	@Override
	public void beginConfiguration() {
		matrix.set(Properties.IN_CONFIGURATION_PROPERTY, true);
		revealHiddenItemCategory();
	}

	private boolean inConfiguration() {
		return matrix.get(Properties.IN_CONFIGURATION_PROPERTY) != null;
	}

	@Override
	public void endConfiguration() {
		matrix.set(Properties.IN_CONFIGURATION_PROPERTY, null);
		QDataItemCategory cat = getDataItemCategory();
		if (cat != null && cat.getDataItems(this).size() == 1 && getImportOptions().isHideItemCategory()) {
			CurrentSession.performInsecurely((VoidOperation) () -> {
				matrix.set(Properties.HIDDEN_ITEM_CATEGORY_AXIS_PROPERTY, matrix.getAxisOf(cat.getCategory()));
				matrix.set(Properties.HIDDEN_ITEM_CATEGORY_PROPERTY, cat.getCategory());
				matrix.removeCategory(cat.getCategory());
			});
		}
		setNewConfiguration(false);
		
		// unless saving, remove a clipboard-backed source from the data source manager
		if(matrix.get(Properties.IS_SAVING) == null) {
			IAggregatedDataSource ds = getDataSource();
			if(ds instanceof XTwoDimensionalDataAggregatedDataSource) {
				if(((XTwoDimensionalDataAggregatedDataSource)ds).getDataSource() instanceof XClipboardText2DDataSource) {
					AggregatedDataSourceManager.getManager(matrix.getModel()).removeDataSource(ds);
				}
			}
		}		
	}

	@Override
	public boolean isNewConfiguration() {
		return matrix.get(AggregationMatrix.NEW_IMPORT_PROPERTY) != null;
	}

	@Override
	public void setNewConfiguration(boolean flag) {
		matrix.set(AggregationMatrix.NEW_IMPORT_PROPERTY, flag ? Boolean.TRUE : null);
	}

	@Override
	public boolean isImportCell(XCoordinate coord) {
		if (getDataSource() == null || !hasDataItems()) {
			return false;
		}
		for (int i = 0; i < matrix.getArity(); i++) {
			if (!isImportItem(matrix.getCategoryAt(i).getItemAt(coord.getDimensionValue(i)))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Data item categories count only real data items. Quantized categories on the current source
	 * count items that have a quantized value. History categories on the current source count
	 * every item. Any other category counts only the item the data location targets.
	 */
	private boolean isImportItem(QItem item) {
		QInternalCategory cat = (QInternalCategory) item.getCategory();
		if (isDataItemCategory(cat)) {
			return QDataItem.isDataItem(item);
		} else {
			QuantizedField quantizedField = cat.get(Properties.cQuantizedCategoryStateProperty);
			if (quantizedField != null && quantizedField.getField().getSource() == getSource()) {
				return item.get(Properties.cQuantizedItemValueProperty) != null;
			}

			IAggregatedDataSource historySource = cat
					.get(Properties.HISTORY_DATA_SOURCE_PROPERTY);
			if (historySource != null && historySource == getSource()) {
				return true;
			}

			return ((ImportLocation) getImportOptions().getDataLocation()).isTargetItemForNonImportCategory(item);
		}
	}

	@Override
	public boolean containsImportCells(QNodeRange range) {
		if (getDataSource() == null || !hasDataItems()) {
			return false;
		}
		for (QCategory cat : matrix.getCategories()) {
			QDataImportCategory importCat = cat.getInterface(QDataImportCategory.class);
			if (importCat != null && importCat.isDataImportCategoryInMatrix(this)) {
				if (range.getRangeForCategory(cat).streamItems().noneMatch(i -> importCat.isImportItem(i, this))) {
					return false;
				}
			} else {
				QItem dataItem = getImportOptions().getDataLocation().getItemForCategory(cat);
				if (range.getRangeForCategory(cat).streamItems().noneMatch(i -> i == dataItem)) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public Date getLastUpdated() {
		return matrix.get(LAST_UPDATED_PROPERTY);
	}

	@Override
	public QQuantizedCategory setFieldOnCategory(QCategory cat, QuantizedField field) {
		removeAllRowsPreemptively();
		boolean keepExisting = getImportOptions().getUpdateBehavior() != UpdateBehavior.REMOVE_ITEMS;
		CategoriesMappingConfig.mapExistingCategory(cat, field, keepExisting);
		autoUpdateAtEndOfTransaction();
		return cat.getInterface(QQuantizedCategory.class);
	}
}
