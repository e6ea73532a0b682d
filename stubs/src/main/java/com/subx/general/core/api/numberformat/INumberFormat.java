package com.subx.general.core.api.numberformat;

import com.subx.general.core.api.factory.IFactoryRegistry;
import com.subx.general.core.iapi.factory.AbstractFactoryRegistry;
import com.subx.general.core.iapi.factory.GenericFactory;

/** Stand-in for the host's or the maker's com.subx.general.core.api.numberformat.INumberFormat: only what the plug-ins call. */
public interface INumberFormat {

	IFactoryRegistry<INumberFormat> cRegistry = new AbstractFactoryRegistry<INumberFormat>() {
		@Override
		protected void prime() {
			register("standard", GenericFactory.create(XStandardNumberFormat.class));
		}

		@Override
		public Class<INumberFormat> getProducedType() {
			return INumberFormat.class;
		}
	};

	interface Single extends INumberFormat {

		String format(double value);
	}
}
