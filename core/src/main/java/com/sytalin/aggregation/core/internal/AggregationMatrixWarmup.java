/*
 * Prepares a model document when it activates. Outside any transaction, it first moves legacy
 * data-source fields into place for old documents. It then initializes each aggregation matrix's
 * import options, gives the model to data sources that need it, and collects SQL data sources with
 * several tables. Finally it unlinks quantized categories whose data source none of their matrices
 * uses. The collected SQL sources are stored on the document under DATA_SOURCES_NEEDING_SPLIT, and
 * a model listener is attached so that matrices added later get their aggregation interface.
 */
package com.sytalin.aggregation.core.internal;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.INeedsModel;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.core.internal.matrix.AggregationMatrix;
import com.sytalin.aggregation.core.internal.sql.SQLAggregatedDataSource;
import com.sytalin.core.api.QModelDocument;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;
import com.sytalin.engine.iapi.QInternalModel;
import com.subx.general.core.api.notification.IGlobalLifecycleObject;
import com.subx.general.core.api.notification.ILifecycleObject;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.api.property.XAnonymousProperty;
import com.subx.general.core.api.xml.XMLContext;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.transaction.TransactionManager;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class AggregationMatrixWarmup extends IGlobalLifecycleObject.ListenerAdapter
{

	/**
	 * This document property holds the SQL data sources that have more than one available table,
	 * and it is set only when at least one such source is found.
	 */
	public static XAnonymousProperty<Set<SQLAggregatedDataSource>> DATA_SOURCES_NEEDING_SPLIT = XAnonymousProperty.cFactory
			.get("data-sources-needing-split", CollectionUtilities.getClassForSet(SQLAggregatedDataSource.class), false,
				false);

	/**
	 * One instance of this adapter is shared, and it is added to the model of every document this
	 * object warms up.
	 */
	private QModel.Listener modelListener = new QModel.ListenerAdapter()
	{

		@Override
		public void matrixDidAdd(QModel pSender, QMatrix pMatrix)
		{
			//make sure the aggregation matrix interface exists for newly added matrices
			pMatrix.getInterface(QAggregationMatrix.class);
		}

	};

	@Override
	public void objectDidActivate(ILifecycleObject pSender)
	{
		// The sender is cast without a check, so this listener must only be attached to
		// QModelDocument lifecycle objects.
		warmUp((QModelDocument)pSender);
	}

	protected void warmUp(QModelDocument pDocument)
	{
		// Without a current XML context the version is Integer.MAX_VALUE, so the legacy branch
		// below is skipped. For example, a tag version of 19100 runs it, while 19101 does not.
		int version = XMLContext.getCurrentContext()!=null? XMLContext.getCurrentContext().getTagVersion(): Integer.MAX_VALUE;
		// Filled by activate inside the operation, and checked once the operation has run.
		Set<SQLAggregatedDataSource> toSplit = new HashSet<>();
		TransactionManager.instance().performOutsideTransaction(new VoidOperation()
		{

			@Override
			public void execute()
			{
				QModel model = pDocument.getModel();

				// The legacy conversion comes before the data-source pass, so getDataSource below
				// sees sources set from legacy fields.
				if(version <= 19100)
				{
					//older documents keep the data source in legacy fields
					model.getMatrices().stream().map(m -> m.getInterface(AggregationMatrix.class))
							.forEach(AggregationMatrix::setDataSourceFromLegacyFields);
				}

				// peek runs warmUpOptions on every matrix, even those with no data source, before
				// the null filter drops them. A data source shared by several matrices reaches
				// activate once per matrix, and the HashSet keeps toSplit free of duplicates.
				model.getMatrices().stream().map(m -> m.getInterface(QAggregationMatrix.class))
						.peek(AggregationMatrixWarmup.this::warmUpOptions)
						.map(QAggregationMatrix::getDataSource)
						.filter(Objects::nonNull)
						.forEach(ds -> activate(ds, model, toSplit));

				//unlink quantized categories whose data source is not used by any of their matrices
				for(QCategory cat : ((QInternalModel)model).getCategories())
				{
					QQuantizedCategory qcat = cat.getInterface(QQuantizedCategory.class);
					// Data sources are compared by identity. A category with no matrices also
					// passes noneMatch, so it is unlinked too.
					if(qcat != null && cat.getMatrices().stream().map(QAggregationMatrix::getAggregationMatrix)
							.noneMatch(am -> am.getDataSource() == qcat.getDataSource()))
					{
						qcat.unlink(qcat.getDataSource());
					}
				}
			}});

		if(!toSplit.isEmpty())
		{
			pDocument.set(DATA_SOURCES_NEEDING_SPLIT, toSplit);
		}

		// The listener is added after the warm-up, so matrices present at activation are handled
		// above and only later additions reach it.
		pDocument.getModel().addListener(modelListener);
	}

	protected void warmUpOptions(QAggregationMatrix pMatrix)
	{
		if(pMatrix.getDataSource() != null)
		{
			//initializes the import options
			pMatrix.getImportOptions();
		}
	}

	/**
	 * The two checks are independent, so an SQL source that also implements INeedsModel is both
	 * queued for splitting and given the model.
	 */
	protected void activate(IAggregatedDataSource pDataSource, QModel pModel, Set<SQLAggregatedDataSource> pToSplit)
	{
		if(pDataSource instanceof SQLAggregatedDataSource)
		{
			//SQL data sources with more than one table need to be split
			if(((SQLAggregatedDataSource)pDataSource).getAvailableTables().size() > 1)
			{
				pToSplit.add((SQLAggregatedDataSource)pDataSource);
			}
		}
		if(pDataSource instanceof INeedsModel)
		{
			((INeedsModel)pDataSource).setModel(pModel);
		}
	}

}
