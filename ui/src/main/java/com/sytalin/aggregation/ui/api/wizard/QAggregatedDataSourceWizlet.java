/*
 * Defines a wizard step for editing an aggregated data source. A registered factory builds it for
 * a parent wizard, and the wizard then sets the source and opens the step's first pane.
 */
package com.sytalin.aggregation.ui.api.wizard;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.subx.general.core.api.factory.IFactory;
import com.subx.general.core.api.plugin.IRegisteredExtensionObject;
import com.subx.general.ui.api.wizard.IWizlet;
import com.subx.general.ui.api.wizard.WizardPane;
import com.subx.general.ui.api.wizard.XWizard;

public interface QAggregatedDataSourceWizlet extends IWizlet {

    public static interface Factory extends IFactory<QAggregatedDataSourceWizlet>, IRegisteredExtensionObject {

        public QAggregatedDataSourceWizlet create(XWizard parentWizard);

        /**
         * Reports whether the steps this factory creates can handle the given data source.
         */
        public boolean canEdit(IAggregatedDataSource dataSource);
    }
    
    public void setParentWizard(XWizard parentWizard);
    
    public void setDataSource(IAggregatedDataSource dataSource);
    
    public IAggregatedDataSource getDataSource();

    public WizardPane getFirst();
}
