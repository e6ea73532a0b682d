package com.sytalin.engine.api;

/** Stand-in for the host's or the maker's com.sytalin.engine.api.QValueFactory: only what the plug-ins call. */
import com.subx.general.core.api.value.XDateTime;

public interface QValueFactory {
	QValueFactory cInstance = dateTime -> new QValue() {
		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public boolean isError() {
			return false;
		}

		@Override
		public boolean isNumber() {
			return false;
		}

		@Override
		public boolean isString() {
			return false;
		}

		@Override
		public boolean isDate() {
			return true;
		}

		@Override
		public double getNumberValue() {
			throw new IllegalStateException("not a number: " + dateTime);
		}

		@Override
		public XDateTime getDateValue() {
			return dateTime;
		}

		@Override
		public String getStringRepresentation() {
			return String.valueOf(dateTime);
		}
	};

	QValue createDateValue(XDateTime dateTime);
}
