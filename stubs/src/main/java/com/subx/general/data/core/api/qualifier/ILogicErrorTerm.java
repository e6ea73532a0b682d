package com.subx.general.data.core.api.qualifier;

/** Stand-in for the maker's ILogicErrorTerm (com.subx.general.data.core.api.qualifier): marks a qualifier term that could not be read. */
public interface ILogicErrorTerm extends IQualifierTerm {
}
