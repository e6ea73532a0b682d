/*
 * Decides permissions that touch aggregation. Some requests are refused outright: removing the
 * "Summarization Method" descriptor of a data item category, and grouping or ungrouping nodes in a
 * quantized category. Other requests are mapped to a grant, which then requires a valid licence
 * and is checked against the current session. Any permission not handled below is allowed.
 */
package com.sytalin.aggregation.core.internal;

import com.sytalin.aggregation.core.api.AggregationGrants;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataItemCategory;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.core.iapi.AggregatorLicensee;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.permission.CategoryNodePermissionContext;
import com.sytalin.engine.api.permission.IntRange;
import com.sytalin.engine.iapi.QInternalCategory;
import com.sytalin.engine.iapi.QInternalGroup;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.subx.general.core.api.permission.IPermissionManager;
import com.subx.general.core.api.permission.PermissionException;
import com.subx.general.core.api.permission.XPermission;
import com.subx.general.core.api.role.XGrant;
import com.subx.general.core.iapi.role.CurrentSession;

public class AggregationPermissionManager implements IPermissionManager {
	/**
	 * Shared by all instances and refreshed only by the constructor or an explicit updateLicense
	 * call, so a licence change takes effect after one of these runs.
	 */
	private static boolean isLicensed;
	
	public AggregationPermissionManager() {
		updateLicense();
	}
	public static void updateLicense() {
		isLicensed = AggregatorLicensee.isLicensed();
	}
	
	public <T,C> void assertPermission(XPermission<T, C> permission, T target, C context) throws PermissionException {
		XGrant<?,?> grant = null;

		// Refuses only when the category has the data item interface and the context is exactly
		// the descriptor name "Summarization Method".
		if( permission == QInternalCategory.cCanRemoveDescriptor ) {
			QDataItemCategory dic = ((QInternalCategory) target).getInterface(QDataItemCategory.class);
			if( dic != null && "Summarization Method".equals(context) )
				throw new PermissionException("Cannot remove Summarization Method descriptor.");
		} else if( permission == QInternalMatrix.cCanGroupChildNodes ) {
			// Refuses when the node's category is quantized; other categories fall through with no
			// grant and are allowed.
			CategoryNodePermissionContext<IntRange> c = QInternalMatrix.cCanGroupChildNodes.castContext(context);
			if( c.getCategoryNode().getCategory().getInterface(QQuantizedCategory.class) != null )
				throw new PermissionException("Cannot group items in a Quantized category");
		} else if( permission == QInternalMatrix.cCanUngroupGroup ) {
			CategoryNodePermissionContext<QInternalGroup> c = QInternalMatrix.cCanUngroupGroup.castContext(context);
			if( c.getCategoryNode().getCategory().getInterface(QQuantizedCategory.class) != null )
				throw new PermissionException("Cannot group items in a Quantized category");
			
		} else if( permission.getDeclaringClass() == XAggregatedDataSourceManager.class ) {
			XAggregatedDataSourceManager mgr = (XAggregatedDataSourceManager) target;
			if( permission == XAggregatedDataSourceManager.cCanAddDataSource || 
			    permission == XAggregatedDataSourceManager.cCanRemoveDataSource ) {
				grant = AggregationGrants.cDataSources.create(mgr.getModel());
			} else if( permission == XAggregatedDataSourceManager.cCanGetDataSources ) {
				grant = AggregationGrants.cDataSourceBrowser.create(mgr.getModel());
			}
		} else if( permission == QAggregationMatrix.cCanModifyAggregation ) {
			QMatrix table = (QMatrix) target;
			grant = AggregationGrants.cQuery.create(table.getModel(), table);
		} else if( permission == QAggregationMatrix.cCanUpdate ) {
			QMatrix table = (QMatrix) target;
			grant = AggregationGrants.cUpdate.create(table.getModel(), table);
		} else if( permission == IAggregatedDataSource.cCanModifyDataSource ) {
			// Built without a model, unlike the manager grants above.
			grant = AggregationGrants.cDataSources.create(null);
		}
		// The licence is checked only when a grant applies, so the outright refusals above and
		// ungranted permissions do not depend on it; a licensed request then still needs the
		// session to hold the grant.
		if (grant != null) {
			if( !isLicensed )
				throw new PermissionException(Messages.getString("AggregationPermissionManager_PermissionMessage"));
			CurrentSession.assertGrant(grant);
		}
	}
}
