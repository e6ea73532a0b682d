package com.subx.general.ui.iapi.dnd2;

import com.subx.general.ui.api.dnd.DropAction;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.Transferable;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.dnd2.IDropTarget: only what the plug-ins call. */
public interface IDropTarget {

	DropAction dragEnter(Transferable transferable, Component component, Point location, DropAction action);

	DropAction dragOver(Transferable transferable, Component component, Point location, DropAction action);

	boolean dropActionChanged(Transferable transferable, Component component, Point location, DropAction action);

	void dragExit(Component component);

	boolean drop(Transferable transferable, Component component, Point location, DropAction action);
}
