package com.subx.general.core.iapi.factory;

/** Stand-in for the maker's AbstractFactoryExtensionRegistry (com.subx.general.core.iapi.factory): primed from the elements <factory id=".." class=".." label=".."/> of an extension point; the class is an IFactory or the class to instantiate. */

import com.subx.framework.Element;
import com.subx.framework.Extension;
import com.subx.general.core.api.factory.IFactory;
import com.subx.general.core.iapi.SoftException;
import com.subx.general.core.iapi.privilege.Priv;

public abstract class AbstractFactoryExtensionRegistry<T> extends AbstractFactoryRegistry<T> {
	protected abstract String getExtensionPoint();

	protected abstract String getNamespace();

	@Override
	@SuppressWarnings("unchecked")
	protected void prime() {
		super.prime();
		for (Extension extension : Extension.getExtensions(getNamespace(), getExtensionPoint())) {
			for (Element element : extension.getElements()) {
				try {
					Class<?> type = Priv.getClassAttribute(element, "class").run();
					IFactory<? extends T> factory;
					if (IFactory.class.isAssignableFrom(type)) {
						factory = (IFactory<? extends T>) type.getDeclaredConstructor().newInstance();
					} else {
						factory = GenericFactory.create(element.getAttribute("label"), (Class<? extends T>) type.asSubclass(getProducedType()));
					}
					String id = element.getAttribute("id");
					register(id != null ? id : type.getName(), factory);
				} catch (Exception e) {
					SoftException.raise(getClass(), e);
				}
			}
		}
	}
}
