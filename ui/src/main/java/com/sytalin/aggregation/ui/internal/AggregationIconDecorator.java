/*
 * Paints a small badge over a projected view's icon when the view's matrix is an aggregation
 * matrix with a data source. It also asks the icon's owner to redraw when the matrix structure or
 * its aggregation state changes. setup attaches two listeners to the matrix of a modeling matrix
 * view, and every event they receive goes to updateDecoration. updateDecoration notifies the
 * owner, or detaches both listeners from the sender once the icon has no owner. clone gives each
 * copy fresh listeners and no icon, so the copy can be set up for another icon without sharing
 * listener instances.
 */
package com.sytalin.aggregation.ui.internal;

import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.core.api.view.QModelingMatrixView;
import com.sytalin.core.api.view.QProjectedView;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.ui.api.general.IHasDecoratedIcon;
import com.sytalin.ui.api.general.IIconDecorator;
import com.sytalin.ui.api.general.QDecoratedIcon;
import com.subx.general.core.api.adaptable.AdaptableUtilities;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class AggregationIconDecorator implements IIconDecorator
{
	private QDecoratedIcon icon;
	/**
	 * The listeners are created per instance because each anonymous listener calls back into this
	 * decorator; for the same reason clone replaces them.
	 */
	private QAggregationMatrix.Listener aggListener = createAggListener();
	private QMatrix.StructureListener listener = createListener();

	private QMatrix.StructureListener createListener()
	{
		return new QMatrix.StructureListenerAdapter()
		{
			@Override
			public void categoryDidAdd(QMatrix sender, QCategory category, int axis)
			{
				updateDecoration(sender);
			}

			@Override
			public void categoryDidRemove(QMatrix sender, QCategory category, int axis)
			{
				updateDecoration(sender);
			}

			@Override
			public void itemsDidAdd(QMatrix sender, QCategory category, int offset, int count)
			{
				updateDecoration(sender);
			}

			@Override
			public void itemsDidRemove(QMatrix sender, QCategory category, int offset, int count)
			{
				updateDecoration(sender);
			}
		};
	}

	private QAggregationMatrix.Listener createAggListener()
	{
		return new QAggregationMatrix.Listener()
		{
			@Override
			public void needsUpdateDidChange(QAggregationMatrix matrix, boolean needsUpdate)
			{
				updateDecoration(matrix.getMatrix());
			}

			@Override
			public void isUpdatableMayHaveChanged(QAggregationMatrix matrix)
			{
				updateDecoration(matrix.getMatrix());
			}

			@Override
			public void updateProblemOccurred(QAggregationMatrix matrix, String message)
			{
				updateDecoration(matrix.getMatrix());
			}

			@Override
			public void qualifierTermDidChange(QAggregationMatrix matrix, XQualifierTerm oldValue, XQualifierTerm newValue)
			{
				updateDecoration(matrix.getMatrix());
			}
		};
	}

	private void updateDecoration(QMatrix object)
	{
		// setup must have stored the icon before any event arrives. An owner of null is taken as
		// the end of the decoration's life, so the decorator unsubscribes from the matrix that
		// fired instead of notifying anyone.
		IHasDecoratedIcon target = icon.getOwner();
		if(target == null)
		{
			object.removeListener(listener);
			object.getInterface(QAggregationMatrix.class).removeListener(aggListener);
		}
		else
			target.iconDecorationChanged(this);
	}

	@Override
	public void setup(QDecoratedIcon icon)
	{
		this.icon = icon;
		QModelingMatrixView view = AdaptableUtilities.getInterface(icon.getOwner(), QModelingMatrixView.class);
		if(view != null)
		{
			view.getProjection().getMatrix().addListener(listener);
			view.getProjection().getMatrix().getInterface(QAggregationMatrix.class).addListener(aggListener);
		}
	}

	private final Icon decoration = Images.instance().getIcon("Matrix_DataNavDecorator.png"); //$NON-NLS-1$

	@Override
	public void paintIcon(QDecoratedIcon icon, Component c, Graphics g, int x, int y)
	{
		IHasDecoratedIcon owner = icon.getOwner();
		QProjectedView v = AdaptableUtilities.getInterface(owner, QProjectedView.class);
		// A badge is drawn only when the owner adapts to a projected view whose matrix has the
		// aggregation interface and a data source; otherwise the base icon stays plain.
		if(owner != null && v != null)
		{
			QAggregationMatrix aggMatrix = v.getProjection().getMatrix().getInterface(QAggregationMatrix.class);
			if(aggMatrix != null && aggMatrix.getDataSource() != null)
				paintIcon(c, g, x, y);
		}
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		// The decoration is pushed into the bottom-right corner of a 16-pixel square, using its
		// height for both axes. For example, a 10-pixel-high image gives an offset of 6 and is
		// drawn at (x+6, y+6).
		int offset = 16 - decoration.getIconHeight();
		decoration.paintIcon(c, g, x + offset, y + offset);
	}

	@Override
	public boolean canDecorate(IHasDecoratedIcon object)
	{
		return AdaptableUtilities.getInterface(object, QProjectedView.class) != null;
	}

	@Override
	public AggregationIconDecorator clone()
	{
		try
		{
			AggregationIconDecorator clone = (AggregationIconDecorator)super.clone();
			clone.listener = clone.createListener();
			clone.aggListener = clone.createAggListener();
			clone.icon = null;
			return clone;
		}
		catch(CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
	}
}
