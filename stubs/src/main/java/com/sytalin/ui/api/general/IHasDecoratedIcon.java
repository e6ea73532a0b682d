package com.sytalin.ui.api.general;

/** Stand-in for the host's or the maker's com.sytalin.ui.api.general.IHasDecoratedIcon: only what the plug-ins call. */
public interface IHasDecoratedIcon {

	void iconDecorationChanged(IIconDecorator decorator);
}
