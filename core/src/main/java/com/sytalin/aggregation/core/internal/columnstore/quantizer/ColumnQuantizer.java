/*
 * Contract for quantizers that turn themselves into a column-store grouping for a field. Its
 * Factory extends GenericFactory and takes an optional label, which only the two-argument
 * constructor sets.
 */
package com.sytalin.aggregation.core.internal.columnstore.quantizer;

import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.internal.columnstore.ColumnStoreField;
import com.subx.columnstore.api.query.XGrouping;
import com.subx.general.core.api.plugin.IPluginReferencable;
import com.subx.general.core.iapi.factory.GenericFactory;

public interface ColumnQuantizer extends IQuantizer, IPluginReferencable {

    /**
     * summarize is passed through to the XGrouping that implementations build; the row-field
     * quantizer returns null instead.
     */
    XGrouping createGrouping(ColumnStoreField field, boolean summarize);

    /**
     * The single-argument constructor leaves the label unset.
     */
    public static class Factory<T extends ColumnQuantizer> extends GenericFactory<T> implements IQuantizer.Factory<T> {
        public Factory(Class<T> classObject, String label) {
            super(classObject);
            this.label = label;
        }
        
        public Factory(Class<T> classObject) {
            super(classObject);
        }
    }
}
