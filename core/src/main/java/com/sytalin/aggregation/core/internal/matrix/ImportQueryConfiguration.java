/*
 * Holds a reusable description of an import query (name, data source, category configurations,
 * qualifier, import options and two auto flags) and builds it into a live aggregation matrix
 * inside a model through realize(). The fluent setters return this so calls can chain. source()
 * passes a new source on to the qualifier and to the categories already held, so setting the
 * source after the categories lets them see it. The XML methods read and write the same fields by
 * tag, and clone() builds a copy by running the fluent setters again.
 */
package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.matrix.ImportOptions;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QImportCategoryConfiguration;
import com.sytalin.aggregation.core.api.matrix.QImportQueryConfiguration;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategoryConfiguration;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAggregationMatrix;
import com.sytalin.aggregation.core.internal.AggregatedDataSourceManager;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QModel;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.sytalin.engine.iapi.QInternalModel;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.api.xml.XMLTagFactory;
import com.subx.general.core.iapi.XCloneContext;
import com.subx.general.core.iapi.audit.AuditRecordBus;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.role.CurrentSession;
import com.subx.general.core.iapi.util.ObjectUtilities;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ImportQueryConfiguration implements QImportQueryConfiguration {

	
	/**
	 * Sets the name through name(); every other field keeps its default.
	 */
	public ImportQueryConfiguration(String name) {
		name(name);
	}
	
	
	public ImportQueryConfiguration() {
	}
	
	private String name;

	private IAggregatedDataSource source;

	
	/**
	 * Null means categories were never set or were cleared; getImportCategories presents that as
	 * an empty list.
	 */
	private List<QImportCategoryConfiguration> importCategories;
	
	private XQualifierTerm qualifier;
	
	private ImportOptions importOptions;
	
	/**
	 * Both flags start true, and realize() copies each onto the matrix it builds.
	 */
	private boolean autoUpdate = true;
	
	private boolean autoIncludeAllRows = true;
	
	
	@Override
	public IAggregatedDataSource getSource() {
		return source;
	}

	/**
	 * Besides storing the source, re-resolves the qualifier's fields against it and calls
	 * changedSource on each category held now; categories added later are not notified, which is
	 * why clone() sets the source last.
	 */
	@Override
	public ImportQueryConfiguration source(IAggregatedDataSource source) {
		this.source = source;
		if (qualifier != null) {
			AggregationMatrix.resolveQualifierFields(qualifier, source);
		}
		if (importCategories != null) {
			for (QImportCategoryConfiguration ic : importCategories) {
				ic.changedSource(source);
			}
		}
		return this;
	}

	@Override
	public List<QImportCategoryConfiguration> getImportCategories() {
		// The unmodifiable wrapper is a read-only view of the live list, so later
		// addImportCategory calls show through it.
		return importCategories == null ? 
				 Collections.emptyList() : Collections.unmodifiableList(importCategories);
	}
		
	/**
	 * Groups by exact runtime class, so a subclass of either configuration class is not counted
	 * under it. It allows at most one DataCategoryConfiguration, and among two or more
	 * QuantizedCategoryConfiguration instances none may quantize an IAggregationRowField. Example:
	 * one row-field quantized category plus one other gives allRowsCount 1 with size 2 and throws
	 * the localized message; two row-field ones throw the plain all-rows message.
	 */
	private void checkForCategoryInvariants(Stream<QImportCategoryConfiguration> configs) {
		Map<Class<?>, List<QImportCategoryConfiguration>> byClass = configs.collect(Collectors.groupingBy(Object::getClass));
		if (byClass.containsKey(DataCategoryConfiguration.class)) {
			if (byClass.get(DataCategoryConfiguration.class).size() > 1) {
				throw new RuntimeException("Cannot add multiple data item categories to a single query");
			}
		}
		if (byClass.containsKey(QuantizedCategoryConfiguration.class)) {
			List<QImportCategoryConfiguration> quantizedConfigs = byClass.get(QuantizedCategoryConfiguration.class);
			if (quantizedConfigs.size() > 1) {
				long allRowsCount = quantizedConfigs.stream().filter(c -> ((QQuantizedCategoryConfiguration)c).getQuantizedField().getField() instanceof IAggregationRowField).count();
				if (allRowsCount > 1) {
					throw new RuntimeException("Cannot add multiple all rows categories to a single query");
				}
				if (allRowsCount > 0) {
					if (quantizedConfigs.size() > 1) {
						throw new RuntimeException(Messages.getString("ImportQueryConfiguration.AllRowsErrorMsg"));
					}
				}
			}
		}
	}
	
	@Override
	public ImportQueryConfiguration importCategories(List<QImportCategoryConfiguration> rows) {
		// Null clears back to the never-set state. Otherwise the whole list is checked before
		// anything is stored, so a rejected list leaves the old one in place, and the list is
		// copied so the caller's later changes don't reach it.
		if (rows == null) {
			importCategories = null;
			return this;
		}
		checkForCategoryInvariants(rows.stream());
		importCategories = new ArrayList<>(rows);
		return this;
	}

	@Override
	public ImportQueryConfiguration addImportCategory(QImportCategoryConfiguration category) {
		// A first category needs no check, since both rules need at least two categories; later
		// ones are checked together with those already held before being added.
		if (importCategories == null) {
			importCategories = new ArrayList<>();
		} else {
			checkForCategoryInvariants(Stream.concat(importCategories.stream(), Stream.of(category)));
		}
		importCategories.add(category);
		return this;
	}

	@Override
	public XQualifierTerm getQualifier() {
		return qualifier;
	}

	@Override
	public ImportQueryConfiguration qualifier(XQualifierTerm qualifier) {
		// Stores a copy, so later edits to the caller's term don't reach this configuration;
		// getQualifier hands back that stored copy itself.
		this.qualifier = qualifier == null ? null : qualifier.clone();
		return this;
	}

	@Override
	public boolean isAutoUpdate() {
		return autoUpdate;
	}

	@Override
	public ImportQueryConfiguration autoUpdate(boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
		return this;
	}

	@Override
	public boolean isAutoIncludeAllRows() {
		return autoIncludeAllRows;
	}

	@Override
	public ImportQueryConfiguration autoIncludeAllRows(boolean autoInclude) {
		autoIncludeAllRows = autoInclude;
		return this;
	}

	@Override
	public ImportQueryConfiguration importOptions(ImportOptions options) {
		// Keeps its own copy made with clone(false).
		importOptions = options == null ? null : options.clone(false);
		return this;
	}

	@Override
	public ImportOptions getImportOptions() {
		return importOptions;
	}

	@Override
	public QAggregationMatrix realize(QModel model) {
		// A source is required before anything in the model is touched.
		if (source == null) {
			throw new RuntimeException("Cannot realize a configuration without setting a data source");
		}
		return CurrentSession.performInsecurely(() -> {
			// Calculation stays stopped for the whole build and restarts only after
			// endConfiguration.
			model.stopCalculation();
			AuditRecordBus.instance().setUseTransactionAsRootRecord(true);
			QInternalAggregationMatrix aggMatrix = ((QInternalModel)model).createEmptyMatrix(null).getInterface(QInternalAggregationMatrix.class);
			
			// The query gets the copy pattern and the matrix the import pattern, both formatted
			// with this configuration's name.
			AggregatedDataSourceManager.getManager(model).forceNameForQuery(aggMatrix.getMatrix(), MessageFormat.format(Messages.getString("ImportQueryConfiguration.CopyPattern"), name)); //$NON-NLS-1$
			
			QInternalMatrix matrix = (QInternalMatrix)aggMatrix.getMatrix();
			
			matrix.forceName(MessageFormat.format(Messages.getString("ImportQueryConfiguration.ImportPattern"), name)); //$NON-NLS-1$

			
			aggMatrix.beginConfiguration();
			aggMatrix.setNewConfiguration(true);
			aggMatrix.setDataSource(source);
			
			// Automatic updating stays off while categories are added; the configured value is
			// applied just before the single explicit update().
			aggMatrix.setAutoUpdate(false);
			if (qualifier != null) {
				// The matrix gets its own copy, so it never shares this configuration's term.
				aggMatrix.setQualifier(qualifier.clone());
			}
			
			if (importCategories != null) {
				for (QImportCategoryConfiguration catConfig : importCategories) {
					QCategory cat =  catConfig.realize();
					
					// Item names and then the category name are legalized in the matrix before the
					// category is added to it.
					cat.getItems().forEach(matrix::legalizeName);
					matrix.legalizeName(cat);
					
					if (catConfig instanceof HistoryCategoryConfiguration) {
						// Only history categories get the query's data source attached as a
						// property.
						cat.set(Properties.HISTORY_DATA_SOURCE_PROPERTY, source);
					}
					
					aggMatrix.getMatrix().addCategory(cat);
					
				}
			}
			if (importOptions != null) {
				// The matrix gets its own copy of the options.
				aggMatrix.getMatrix().set(Properties.IMPORT_OPTIONS_PROPERTY, importOptions.clone());
			}
			aggMatrix.setAutoIncludeAllRows(autoIncludeAllRows);
			aggMatrix.setAutoUpdate(autoUpdate);
			aggMatrix.update();		
			aggMatrix.endConfiguration();
			model.startCalculation();
			return aggMatrix;
		});
		
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public QImportQueryConfiguration name(String name) {
		this.name = name;
		return this;
	}

	@Override
	public String toString() {
		// Gives null when no name has been set.
		return name;
	}
	
	private static final XMLTag NAME_TAG = XMLTagFactory.createStringTag("name"); //$NON-NLS-1$
	private static final XMLTag SOURCE_TAG = XMLTagFactory.createObjectTag("source", IAggregatedDataSource.cRegistry, true); //$NON-NLS-1$
	/**
	 * Categories are written as an ArrayList of category elements under the list tag.
	 */
	private static final XMLTag IMPORT_CATEGORIES_TAG = XMLTagFactory.createListTag("import-categories", //$NON-NLS-1$
			XMLTagFactory.createObjectTag("category", QQuantizedCategoryConfiguration.REGISTRY, false), ArrayList.class); //$NON-NLS-1$
	private static final XMLTag QUALIFIER_TAG = XMLTagFactory.createObjectTag("qualfier", XQualifierTerm.cRegistry, true);	 //$NON-NLS-1$
	private static final XMLTag AUTO_UPDATE_TAG = XMLTagFactory.createBooleanTag("auto-update"); //$NON-NLS-1$
	private static final XMLTag AUTO_INCLUDE_ALL_ROWS_TAG = XMLTagFactory.createBooleanTag("auto-include-all-rows"); //$NON-NLS-1$
	private static final XMLTag IMPORT_OPTIONS_TAG = XMLTagFactory.createObjectTag("import-options", ImportOptions.class, false); //$NON-NLS-1$

	
	@Override
	public List<XMLTag> getXMLTags() {
		// A new list each call, so callers may change it freely.
		List<XMLTag> tags = new ArrayList<>();
		tags.add(NAME_TAG);
		tags.add(SOURCE_TAG);
		tags.add(IMPORT_CATEGORIES_TAG);
		tags.add(QUALIFIER_TAG);
		tags.add(AUTO_UPDATE_TAG);
		tags.add(AUTO_INCLUDE_ALL_ROWS_TAG);
		tags.add(IMPORT_OPTIONS_TAG);
		return tags;
	}

	@Override
	public Object getXMLTagValue(XMLTag tag) throws InvalidTagException {
		// Tags are matched by identity against the static instances, so only these seven objects
		// work; any other tag, even one with the same name, throws InvalidTagException.
		if (tag == NAME_TAG) {
			return name;
		} else if (tag == SOURCE_TAG) {
			return source;
		} else if (tag == IMPORT_CATEGORIES_TAG) {
			return importCategories;
		} else if (tag == QUALIFIER_TAG) {
			return qualifier;
		} else if (tag == AUTO_UPDATE_TAG) {
			return autoUpdate;
		} else if (tag == AUTO_INCLUDE_ALL_ROWS_TAG) {
			return autoIncludeAllRows;
		} else if (tag == IMPORT_OPTIONS_TAG) {
			return importOptions;
		}
		throw new InvalidTagException(this, tag);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setXMLTagValue(XMLTag tag, Object value) throws InvalidTagException {
		// Assigns the raw value directly, without the cloning, category checks or source
		// propagation the fluent setters do; a null value for either flag fails when unboxed.
		if (tag == NAME_TAG) {
			name = (String)value;
		} else if (tag == SOURCE_TAG) {
			source = (IAggregatedDataSource)value;
		} else if (tag == IMPORT_CATEGORIES_TAG) {
			importCategories = (List<QImportCategoryConfiguration>)ObjectUtilities.cast(value);
		} else if (tag == QUALIFIER_TAG) {
			qualifier = (XQualifierTerm)value;
		} else if (tag == AUTO_UPDATE_TAG) {
			autoUpdate = (Boolean)value;
		} else if (tag == AUTO_INCLUDE_ALL_ROWS_TAG) {
			autoIncludeAllRows = (Boolean)value;
		} else if (tag == IMPORT_OPTIONS_TAG) {
			importOptions = (ImportOptions)value;
		} else {
			throw new InvalidTagException(this, tag);
		}
	}
	
	@Override
	public ImportQueryConfiguration clone() {
		// begin and end bracket the whole copy, with end in finally so it runs even when cloning
		// throws.
		XCloneContext.cInstance.begin();
		try {
			IAggregatedDataSource source = XCloneContext.cInstance.getCloned(getSource(), true);
			// super.clone() yields a shallow copy whose references are then replaced by the fluent
			// setters: the setters clone the qualifier and options, the categories are deep-cloned
			// and rechecked, and the cloned source comes last so it reaches the new qualifier and
			// categories.
			return ((ImportQueryConfiguration)XCloneContext.cInstance.clone(this, super.clone())).qualifier(qualifier)
					.importCategories(importCategories == null ? null : CollectionUtilities.deepClone(importCategories))
					.importOptions(importOptions).source(source);
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		} finally {
			XCloneContext.cInstance.end();
		}
	}
}
