package com.sytalin.aggregation.core.api.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IHasSource;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.internal.matrix.ImportQueryConfiguration;
import com.sytalin.engine.api.QModel;
import com.subx.general.core.api.SubxPublicCloneable;
import com.subx.general.core.api.xml.IXMLable;

import java.util.List;

/**
 * Builder-style import configuration. Each setter returns a QImportQueryConfiguration so calls can
 * be chained.
 */
public interface QImportQueryConfiguration extends IHasSource, IXMLable, SubxPublicCloneable {

	/**
	 * Returns the internal implementation, created with only the given name.
	 */
	static QImportQueryConfiguration create(String name) {
		return new ImportQueryConfiguration(name);
	}

	/**
	 * Sets a source
	 * @param source command object
	 */
	public QImportQueryConfiguration source(IAggregatedDataSource source);


	/**
	 * Sets a list of import categories
	 * @param importCategories list of import categories
	 */
	public QImportQueryConfiguration importCategories(List<QImportCategoryConfiguration> importCategories);


	public List<QImportCategoryConfiguration> getImportCategories();

	/**
	 * Adds an import category
	 * @param category the category to add
	 */
	public QImportQueryConfiguration addImportCategory(QImportCategoryConfiguration category);

	/**
	 *
	 * @return the qualifier term
	 */
	public XQualifierTerm getQualifier();

	/**
	 * Sets a filter on which rows should be included
	 * @param qualifier row filter
	 */
	public QImportQueryConfiguration qualifier(XQualifierTerm qualifier);


	public boolean isAutoUpdate();

	public QImportQueryConfiguration autoUpdate(boolean autoUpdate);

	public boolean isAutoIncludeAllRows();
	public QImportQueryConfiguration autoIncludeAllRows(boolean autoIncludeAllRows);

	public QImportQueryConfiguration importOptions(ImportOptions importOptions);

	public ImportOptions getImportOptions();

	/**
	 * Realizes a matrix from this configuration in the given model
	 * @param model target model
	 */
	public QAggregationMatrix realize(QModel model);

	public String getName();
	public QImportQueryConfiguration name(String name);

	/**
	 * Narrows the return type of clone so callers get a QImportQueryConfiguration without a cast.
	 */
	@Override
	public QImportQueryConfiguration clone();
}
