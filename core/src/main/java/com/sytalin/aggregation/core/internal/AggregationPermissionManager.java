/*
 * Applies aggregation-specific rules to engine and data-source permissions. assertPermission
 * compares the requested permission by identity against known constants. Some branches throw
 * PermissionException at once when the change would touch imported or quantized structure. Other
 * branches only choose a grant, and the current session must then hold that grant. A permission
 * matching no branch leaves the grant null and passes this manager without objection.
 */
package com.sytalin.aggregation.core.internal;

import com.sytalin.aggregation.core.api.AggregationGrants;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataImportCategory;
import com.sytalin.aggregation.core.iapi.AggregatorLicensee;
import com.sytalin.aggregation.core.api.matrix.QDataItemCategory;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QGroup;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QNodeRange;
import com.sytalin.engine.api.QParentNode;
import com.sytalin.engine.api.permission.CategoryNodePermissionContext;
import com.sytalin.engine.api.permission.IntRange;
import com.sytalin.engine.iapi.QInternalCategory;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.subx.general.core.api.adaptable.AdaptableUtilities;
import com.subx.general.core.api.permission.IPermissionManager;
import com.subx.general.core.api.permission.PermissionException;
import com.subx.general.core.api.permission.XPermission;
import com.subx.general.core.api.region.XCoordinate;
import com.subx.general.core.api.role.XGrant;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.role.CurrentSession;

import java.util.Objects;

public class AggregationPermissionManager implements IPermissionManager
{
	/**
	 * This cached license state is false until updateLicense is called.
	 */
	private static boolean isLicensed;

	public static void updateLicense() {
		isLicensed = AggregatorLicensee.isLicensed();
	}

	@Override
	public <T, C> void assertPermission(XPermission<T, C> pPermission, T pSender, C pContext) throws PermissionException
	{
		// The grant stays null in rule-only branches. Only branches that assign it lead to the
		// session check at the end.
		XGrant< ? , ? > grant = null;

		if(pPermission == QInternalCategory.cCanRemoveDescriptor)
		{
			QDataItemCategory dic = ((QInternalCategory)pSender).getInterface(QDataItemCategory.class);
			// Only the descriptor named exactly "Summarization Method", and only in data item
			// categories, is protected. The context is compared with equals, so a non-String
			// context never matches.
			if(dic != null && "Summarization Method".equals(pContext))
			{
				throw new PermissionException("Cannot remove Summarization Method descriptor.");
			}
		}
		else if(pPermission == QInternalCategory.CAN_EDIT_DESCRIPTOR)
		{
			QQuantizedCategory category = ((QInternalCategory)pSender).getInterface(QQuantizedCategory.class);
			// The context must be the descriptor name as a String. A descriptor backed by an
			// imported field cannot be edited.
			if(category != null && category.getFieldForItemDescriptor((String)pContext) != null)
			{
				throw new PermissionException("Cannot edit imported item descriptor");
			}
		}
		else if(pPermission == QInternalMatrix.cCanGroupChildNodes)
		{
			CategoryNodePermissionContext<IntRange> c = QInternalMatrix.cCanGroupChildNodes.castContext(pContext);
			QParentNode parent = (QParentNode)c.getCategoryNode();
			QQuantizedCategory category = parent.getCategory().getInterface(QQuantizedCategory.class);
			// The context holds child indices. Each index is mapped to the parent's child and
			// restricted to QGroup children, and grouping is refused if any of those groups
			// belongs to a quantized field. For example, with indices 0 to 2 where child 1 is a
			// quantized group, the request is refused.
			if(category != null && CollectionUtilities.restrict(c.getContext().stream().mapToObj(parent::getChildAt), QGroup.class)
					.map(category::getFieldForGroup).anyMatch(Objects::nonNull))
			{
				throw new PermissionException("Cannot manually group above a Quantized grouping");
			}
		}
		else if(pPermission == QInternalMatrix.cCanUngroupGroup)
		{

		}
		else if(pPermission == QInternalMatrix.cCanAddCategory || pPermission == QMatrix.cCanLinkCategory)
		{
			// Both permissions are decoded with cCanAddCategory's context type, and a null
			// category skips the check. The sender must adapt to QAggregationMatrix.
			QCategory cat = QInternalMatrix.cCanAddCategory.castContext(pContext);
			if(cat != null)
			{
				QAggregationMatrix matrix = AdaptableUtilities.getInterface(pSender,QAggregationMatrix.class);
				if(!matrix.canAddCategory(cat))
				{
					throw new PermissionException("Cannot add category to matrix");
				}
			}
		}
		else if(pPermission == QInternalMatrix.cCanReplaceCategory)
		{
			// The category node is the category being replaced and the context is its replacement,
			// and the aggregation matrix decides whether the swap is allowed.
			CategoryNodePermissionContext<QCategory> permContext =  QMatrix.cCanReplaceCategory.castContext(pContext);
			QCategory fromCategory = (QCategory)permContext.getCategoryNode();
			QCategory category = permContext.getContext();

			QAggregationMatrix matrix =  AdaptableUtilities.getInterface(pSender,QAggregationMatrix.class);
			if(!matrix.canReplaceCategory(fromCategory,category))
			{
				throw new PermissionException("Cannot replace category in matrix");
			}
		}
		else if(pPermission.getDeclaringClass() == XAggregatedDataSourceManager.class)
		{
			XAggregatedDataSourceManager mgr = (XAggregatedDataSourceManager)pSender;
			if(pPermission == XAggregatedDataSourceManager.cCanAddDataSource
					|| pPermission == XAggregatedDataSourceManager.cCanRemoveDataSource)
			{
				grant = AggregationGrants.cDataSources.create(mgr.getModel());
			}
			else if(pPermission == XAggregatedDataSourceManager.cCanGetDataSources)
			{
				grant = AggregationGrants.cDataSourceBrowser.create(mgr.getModel());
			}
		}
		else if(pPermission == QAggregationMatrix.cCanModifyAggregation)
		{
			QMatrix matrix = (QMatrix)pSender;
			// Both the query grant and the update grant below are scoped to the matrix's model and
			// to the matrix itself.
			grant = AggregationGrants.cQuery.create(matrix.getModel(), matrix);
		}
		else if(pPermission == QAggregationMatrix.cCanUpdate)
		{
			QMatrix matrix = (QMatrix)pSender;
			grant = AggregationGrants.cUpdate.create(matrix.getModel(), matrix);
		}
		else if(pPermission == IAggregatedDataSource.cCanModifyDataSource)
		{
			//the data source grant is not tied to a model
			grant = AggregationGrants.cDataSources.create(null);
		}
		else if(pPermission == QInternalMatrix.cCanConfigureCategoryItemGenerator)
		{
			QCategory cat = QInternalMatrix.cCanConfigureCategoryItemGenerator.castContext(pContext);
			if(isDataImportCategory(cat))
			{
				throw new PermissionException("Can't configure a Data Import category");
			}
		}
		else if(pPermission == QInternalMatrix.cCanSetDataItemCategory)
		{
			QCategory cat = QInternalMatrix.cCanSetDataItemCategory.castContext(pContext);
			if(isDataImportCategory(cat))
			{
				throw new PermissionException("Can't make an import category a data item category");
			}
		}
		else if(pPermission == QInternalMatrix.cCanSetCellValue)
		{
			QAggregationMatrix matrix = QAggregationMatrix.getAggregationMatrix((QMatrix)pSender);
			// An edit is blocked only when the matrix has a data source, import-cell editing is
			// off and the coordinate is an import cell. The conditions short-circuit in that
			// order, so import options are not read for matrices without a source.
			if(matrix.getDataSource() != null && !matrix.getImportOptions().isAllowImportCellEdit() && matrix.isImportCell((XCoordinate)pContext))
			{
				throw new PermissionException("Cannot edit aggregation cell value");
			}
		}
		else if(pPermission == QMatrix.cCanSetRangeValues)
		{
			QAggregationMatrix matrix = QAggregationMatrix.getAggregationMatrix((QMatrix)pSender);
			// This is the same rule as for a single cell edit, applied to the whole node range
			// through containsImportCells.
			if(matrix.getDataSource() != null && !matrix.getImportOptions().isAllowImportCellEdit() && matrix.containsImportCells((QNodeRange)pContext))
			{
				throw new PermissionException("Cannot edit aggregation cell values");
			}
		}

		if(grant != null)
		{
			// The grant check runs once, after the branch chain, for whichever grant was chosen.
			CurrentSession.assertGrant(grant);
		}
	}

	private boolean isDataImportCategory(QCategory pCategory)
	{
		// A null category counts as not being a data import category, so both callers allow the
		// action in that case.
		return pCategory != null && pCategory.getInterface(QDataImportCategory.class) != null;
	}

}
