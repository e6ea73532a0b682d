/*
 * Lets a type hand out its aggregation fields as a FieldList.
 */
package com.sytalin.aggregation.ui.api;

public interface IProvidesFields
    {
    //- Interface Methods ------------------------------------------------------------------------
    FieldList getFields();
    }
