package com.sytalin.engine.api;

/** Stand-in for the host's or the maker's com.sytalin.engine.api.QValue: only what the plug-ins call. */
import com.subx.general.core.api.value.XDateTime;

public interface QValue {
	boolean isEmpty();

	boolean isError();

	boolean isNumber();

	boolean isString();

	boolean isDate();

	double getNumberValue();

	XDateTime getDateValue();

	String getStringRepresentation();
}
