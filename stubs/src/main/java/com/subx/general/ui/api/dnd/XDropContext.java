package com.subx.general.ui.api.dnd;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.Transferable;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.dnd.XDropContext: only what the plug-ins call. */
public class XDropContext {

	public enum DragEventType {
		DragEnter, DragOver, DropActionChange
	}

	private final Component component;
	private final Transferable transferable;
	private final Point location;
	private final DragEventType dragEvent;
	private DropAction dropAction;

	public XDropContext(Component component, Transferable transferable, Point location, DragEventType dragEvent, DropAction dropAction) {
		this.component = component;
		this.transferable = transferable;
		this.location = location;
		this.dragEvent = dragEvent;
		this.dropAction = dropAction;
	}

	public Component getComponent() {
		return component;
	}

	public Transferable getTransferable() {
		return transferable;
	}

	public Point getLocation() {
		return location;
	}

	public DragEventType getDragEvent() {
		return dragEvent;
	}

	public DropAction getDropAction() {
		return dropAction;
	}

	public void setDropAction(DropAction dropAction) {
		this.dropAction = dropAction;
	}
}
