/*
 * Declares the grant factories for aggregation features as shared static constants. Each is built
 * once, when the class loads, from a parent grant, an identifier and a label looked up through
 * Messages. Together they form a small tree: cAggregation hangs under the engine's structure
 * grant, and three further grants hang under cAggregation.
 */
package com.sytalin.aggregation.core.api;

import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;
import com.sytalin.engine.api.permission.SytalinEngineGrants;
import com.subx.general.core.api.role.GrantFactory;
import com.subx.general.core.api.role.IGrantFactory;
import com.subx.general.core.api.role.IParentGrantFactory;
import com.subx.general.core.api.role.ParentGrantFactory;

public class AggregationGrants
{
	/**
	 * Root of the aggregation grants; cDataSources, cQuery and cUpdate all name it as their
	 * parent.
	 */
	public final static IParentGrantFactory<QModel> cAggregation = new ParentGrantFactory<QModel>( SytalinEngineGrants.cStructure,
			"aggregation", Messages.getString( "AggregationGrants_1" ) );

	public final static IParentGrantFactory<QModel> cDataSources = new ParentGrantFactory<QModel>( cAggregation, "manageDataSources",
			Messages.getString( "AggregationGrants_3" ) );

	/**
	 * Unlike the parent factories, this grant and cUpdate are typed by both QModel and QMatrix.
	 */
	public final static IGrantFactory<QModel, QMatrix> cQuery = new GrantFactory<QModel, QMatrix>( cAggregation, "modifyQuery", Messages
			.getString( "AggregationGrants_5" ) );

	public final static IGrantFactory<QModel, QMatrix> cUpdate = new GrantFactory<QModel, QMatrix>( cAggregation, "update", Messages
			.getString( "AggregationGrants_7" ) );

	/**
	 * Parented by the engine's interaction grant rather than cAggregation, so it sits outside the
	 * aggregation tree.
	 */
	public final static IParentGrantFactory<QModel> cDataSourceBrowser = new ParentGrantFactory<QModel>(
			SytalinEngineGrants.cInteraction, "aggregationShowDataSources", Messages.getString( "AggregationGrants_9" ) );

}
