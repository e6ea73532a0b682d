/*
 * Decides whether the aggregation feature may run. It is licensed only when three things all hold:
 * the license manager allows running, the edition is ProfessionalPlus, and the application is not
 * a viewer. assertLicensed turns a failed check into a PermissionException that carries the
 * license manager's status. updateLicenseStatus passes the work to the aggregation permission
 * manager.
 */
package com.sytalin.aggregation.core.iapi;

import com.sytalin.aggregation.core.internal.AggregationPermissionManager;
import com.sytalin.core.api.QModelDocumentApplication;
import com.sytalin.core.iapi.QInternalModelDocumentApplication;
import com.sytalin.core.iapi.QLicenseManager;
import com.subx.general.core.api.permission.PermissionException;

public class AggregatorLicensee
{


	public static QLicenseManager getLicenseManager()
	{
		QInternalModelDocumentApplication application = QInternalModelDocumentApplication.cFactory.getInstance();
		return application.getLicenseManager();
	}
	
	public static boolean isLicensed()
	{
		QInternalModelDocumentApplication application = QInternalModelDocumentApplication.cFactory.getInstance();
		
		// The license check is evaluated first, and if it fails the edition and viewer checks are
		// not evaluated.
		return application.getLicenseManager().canRun() &&
			application.getEdition() == QModelDocumentApplication.Edition.ProfessionalPlus &&
			!application.isViewerApplication();
	}
	
	public static void assertLicensed()
	{
		if (!isLicensed())
		{
			throw new PermissionException("Sytalin DataNAV is not licensed: "+getLicenseManager().licenseStatus());
		}
	}

	public static void updateLicenseStatus()
	{
		AggregationPermissionManager.updateLicense();
	}
	
	
}
