package com.sytalin.aggregation.core.iapi;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.XTwoDimensionalDataAggregatedDataSource;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataImportCategory;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAggregationMatrix;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAllRowsCategory;
import com.sytalin.core.api.QModelDocument;
import com.sytalin.core.api.grid.QFullProjection;
import com.sytalin.core.api.view.QModelingMatrixView;
import com.sytalin.core.iapi.QInternalModelDocument;
import com.sytalin.core.iapi.QInternalModelDocumentApplication;
import com.sytalin.dirtycells.core.api.IHasTrackedCells;
import com.sytalin.dirtycells.core.iapi.DirtyCellFilter;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.iapi.IHasMatrix;
import com.subx.general.core.api.OperationCanceledException;
import com.subx.general.core.api.ReturnState;
import com.subx.general.core.api.progress.TaskProgress;
import com.subx.general.core.api.progress.ThreadProgressManager;
import com.subx.general.core.api.transaction.ITransaction;
import com.subx.general.core.iapi.logging.StaticLoggerFactory;
import com.subx.general.core.iapi.transaction.TransactionManager;
import com.subx.general.core.iapi.util.ExceptionUtilities;
import com.subx.general.data.core.api.IDependsOnSource;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A collection of helper functions for updating aggregation matrices
 */
public class UpdateUtilities
{
	private UpdateUtilities() {}

	/**
	 * Set once the user agrees to overwrite dirty cells, so later matrices in the same pass do not
	 * ask again. Cleared at the end of updateMatrices.
	 */
	private static ThreadLocal<Boolean> overwriteDirtyCells = ThreadLocal.withInitial( () -> Boolean.FALSE );

	/**
	 * Refreshes each source once, then updates every matrix that uses it. Returns the errors
	 * collected. Cancellations are not reported as errors.
	 */
	public static List<UpdateError<?>> updateMatrices( Collection<QAggregationMatrix> inputMatrices )
	{
		var errors = new ArrayList<UpdateError<?>>();

		TaskProgress.update(Messages.getString("UpdateUtilities_ProgressGathering"));

		// Discover any linked data inputs from this operation
		Set<QInternalAggregationMatrix> linkedMatrices = gatherLinkedMatrices( inputMatrices );

		for( var matrix : inputMatrices )
		{
			// The input matrices are added after gathering, because gatherLinkedMatrices leaves
			// them out.
			linkedMatrices.add( (QInternalAggregationMatrix) matrix );
		}

		// Get a list of the sources involved in the update
		List<IAggregatedDataSource> sources = linkedMatrices.stream()

					.peek( QInternalAggregationMatrix::beginBatchUpdate )

					.filter( QAggregationMatrix::canUpdate )
					.map( QAggregationMatrix::getDataSources )
					.flatMap( Collection::stream )
					.distinct()

					// Sort by dependency depth so that sources other sources depend on get updated first
					.sorted( Comparator
								.<IAggregatedDataSource>comparingInt( UpdateUtilities::sourceDepth )
								.thenComparing( s -> String.valueOf(s.getLabel()), String.CASE_INSENSITIVE_ORDER ) )
			
					.collect( Collectors.toList() );

		// One progress step per source refresh plus one per matrix using that source. For example,
		// a source feeding 3 matrices counts 4.
		final int totalUpdates = sources.stream()
							.mapToInt( s -> matricesForSource( linkedMatrices, s ).size() + 1 )
							.sum();

		TaskProgress.beginTask(Messages.getString("UpdateUtilities_ProgressUpdating"), totalUpdates);
		try
		{
			for( IAggregatedDataSource source : sources )
			{
				boolean sourceRefreshedSuccessfully = false;

				List<QInternalAggregationMatrix> matricesForSource = matricesForSource(linkedMatrices, source);

				// Each source refreshes in its own transaction, which is rolled back if the
				// refresh fails.
				var sourceTransaction = TransactionManager.instance().begin();

				try
				{
					ThreadProgressManager.getCurrent().updateTitle(
							MessageFormat.format(Messages.getString("UpdateUtilities_ProgressSourceTitle"), sourceLabelFor(source)));

					TaskProgress.update(Messages.getString("UpdateWorker_Refresh"));

					source.refresh();

					TransactionManager.instance().commit(sourceTransaction);
					
					sourceRefreshedSuccessfully = true;
				}
				catch( Exception e )
				{
					handleException( e, sourceTransaction, (ex, msg) -> new UpdateError.SourceError( ex, source, msg ) )
						.ifPresent( errors::add );
				}

				// If the source is not successfully refreshed the matrices that use it won't either
				if( sourceRefreshedSuccessfully )
				{
					TaskProgress.increment();
			
					for( QInternalAggregationMatrix m : matricesForSource )
					{
						// If an update operation for a downstream matrix has already produced an error,
						// skip reporting anything further about that matrix.
						if( errors.stream().noneMatch( err -> err.getTarget() == m ) )
						{
							updateSingleMatrix(m, source, errors );
						}

						TaskProgress.increment();
					}
				}
				else
				{
					// A failed refresh still consumes all the steps counted for it, so the total
					// stays consistent.
					TaskProgress.increment();

					for( int i = 0; i < matricesForSource.size(); i++ )
					{
						TaskProgress.increment();
					}
				}
			}
		}
		finally
		{
			TaskProgress.endTask();

			// Clears the overwrite confirmation so the next pass asks again.
			overwriteDirtyCells.remove();

			// End the batch update on every involved matrix
			for( QInternalAggregationMatrix matrix : linkedMatrices )
			{
				// The peek in the source stream began a batch on every linked matrix, including
				// those that cannot update, so all of them are ended here.
				matrix.endBatchUpdate();
			}
		}

		return errors;
	}

	static String sourceLabelFor(IAggregatedDataSource source)
	{
		String label = source.getLabel();

		// A null or blank label is shown as the unnamed-source text.
		return( label == null || label.trim().isEmpty() ) ? Messages.getString("UpdateUtilities_UnnamedSource") : label;
	}

	private static String progressLabelFor( QInternalAggregationMatrix matrix )
	{
		if( MatrixDisclosure.canDiscloseName( matrix.getMatrix() ) )
		{
			return( MessageFormat.format(Messages.getString("UpdateUtilities_ProgressMatrixNamed"), matrix.getMatrix().getName() ) );
		}

		return( Messages.getString("UpdateUtilities_ProgressMatrixCounted") );
	}

	private static List<QInternalAggregationMatrix> matricesForSource( Set<QInternalAggregationMatrix> linkedMatrices, IAggregatedDataSource source )
	{
		// Sorted by matrix name so the update order is stable
		return linkedMatrices.stream()
				.filter( QAggregationMatrix::canUpdate )
				.filter( m -> m.getDataSources().contains( source ) )
				.sorted( Comparator.comparing( m -> String.valueOf(m.getMatrix().getName()), String.CASE_INSENSITIVE_ORDER) )
				.collect( Collectors.toList() );
	}

	/**
	 * Finds other known matrices that will potentially receive changes from this pass
	 */
	private static Set<QInternalAggregationMatrix> gatherLinkedMatrices(final Collection<QAggregationMatrix> matrices)
	{
		return matrices.stream()

					.map( QInternalAggregationMatrix.class::cast )
					.flatMap( UpdateUtilities::getLinkedMatrices )
				
					// Do not include the matrices already in the operation set
					.filter( m -> !matrices.contains( m ) )

					// And pull the results down into a new set
					.collect( Collectors.toSet() );
	}

	/**
	 * Resolves the matrices that will receive rows from this matrix
	 */
	private static Stream<QInternalAggregationMatrix> getLinkedMatrices(QInternalAggregationMatrix matrix)
	{
		// The history category takes precedence over the row category.
		QDataImportCategory recordCategory = matrix.getHistoryCategory()
															.map( Function.<QDataImportCategory>identity() )
															.orElseGet( matrix::getRowCategory );

		// No linked matrices without a record category, or when an all rows category does not append rows.

		if( recordCategory == null 
		||( recordCategory instanceof QInternalAllRowsCategory && !((QInternalAllRowsCategory) recordCategory).isAppendRows() ) )
		{
			return Stream.empty();
		}
		else
		{
			// Other matrices sharing the record category's category, kept only when their data
			// source matches the record category's source.
			return recordCategory.getCategory().getMatrices().stream()
					.filter( m -> m != matrix.getMatrix() )
					.map( m -> m.getInterface( QInternalAggregationMatrix.class ) )
					.filter( m -> recordCategory.getDataSource() == m.getDataSource() );
		}
	}

	private static void updateSingleMatrix(final QInternalAggregationMatrix matrix, final IAggregatedDataSource source, List<UpdateError<?>> errors)
	{
		if (matrix.canUpdate())
		{
			// When the document is null, no confirmation is asked and the dirty filters are not
			// cleared.
			QInternalModelDocument document = ((QInternalModelDocumentApplication)QInternalModelDocumentApplication.cFactory.getInstance())
										.getDocumentForModel( matrix.getMatrix().getModel() );

			// The matrix supports suspending and restarting dirty cell tracking.
			IHasTrackedCells hasTrackedCells = matrix.getMatrix().getInterface(IHasTrackedCells.class);

			// Confirmation is asked only when the matrix has dirty cells, keeps no history, and
			// nobody has confirmed yet in this pass.
			if( hasTrackedCells.hasDirtyCells() && !matrix.keepsHistoricalData() && !overwriteDirtyCells.get() )
			{
				ReturnState.State confirm = ReturnState.State.Yes;

				if( document != null )
				{
					confirm = document.getDelegate().confirm(
							Messages.getString("UpdateUtilities.OverwriteChangesMsg"),
							Messages.getString("UpdateUtilities.OverwriteChangesTitle"), false);
				}

				if( confirm != ReturnState.State.Yes )
				{
					// Thrown before tracking is suspended. It passes out of updateMatrices through
					// its finally block.
					throw new OperationCanceledException();
				}

				overwriteDirtyCells.set( true );
			}

			// Here, we suspend tracking while updating the matrix contents. 
			// This way, the dirty cells count will not increase as a result of 
			// regenerating the data.
			hasTrackedCells.suspendTracking();

			// Tracking is resumed in the finally block below, even if the update fails.
			String matrixTask = progressLabelFor( matrix );

			ITransaction matrixTransaction = TransactionManager.instance().begin();

			try
			{
				TaskProgress.beginTask( matrixTask, 1 );

				matrix.update( source );

				if( document != null ) 
				{
					clearDirtyFilter( document, matrix.getMatrix() );
				}

				TransactionManager.instance().commit(matrixTransaction);
			}
			catch( Exception e )
			{
				handleException(e, matrixTransaction, (ex, msg) -> new UpdateError.MatrixError( ex, matrix, msg)).ifPresent( errors::add );
			}
			finally
			{
				TaskProgress.endTask();

				hasTrackedCells.resumeTracking();
			}
		}
	}

	private static void clearDirtyFilter(final QModelDocument document, final QMatrix matrix)
	{
		//The dirty cells filter would be bound to a specific modeling matrix view,
		//for this matrix.
		QModelingMatrixView modelingMatrixView = document.getModelingMatrixViewFor(matrix);

		if( modelingMatrixView != null )
		{
			//Remove the dirty cell filters from the projection of this modeling matrix view.
			QFullProjection projection = modelingMatrixView.getProjection();
			// Both variants of the dirty filter are removed.
			DirtyCellFilter.removeDirtyFilter( projection, false );
			DirtyCellFilter.removeDirtyFilter( projection, true );
		}
	}

	/**
	 * Rolls back the transaction and, unless the operation was canceled, logs and returns an error built by the factory.
	 */
	private static <T> Optional<UpdateError<T>> handleException(
															 final Exception e
															,final ITransaction t
															,final BiFunction<Exception,String,UpdateError<T>> factory )
	{
		// The transaction is always rolled back, including on cancellation.
		TransactionManager.instance().rollback(t, e);

		Throwable rootCause = ExceptionUtilities.getRootCause(e);

		// A cancellation at the root of the cause chain yields no error and no log entry.
		if( !(rootCause instanceof OperationCanceledException ) )
		{
			var error = factory.apply( e, rootCause.getLocalizedMessage() );
	
			StaticLoggerFactory.getLogger(UpdateUtilities.class).error("{}: {}", error.getDiagnosticName(), rootCause.getMessage(), rootCause );

			return( Optional.of( error ) );
		}

		return Optional.empty();
	}

	/**
	 * Depth is 0 for other source kinds. Each dependency hop adds 1, e.g. a source over a matrix
	 * whose own source is plain has depth 1.
	 */
	private static int sourceDepth(final IAggregatedDataSource source)
	{
		if (source instanceof XTwoDimensionalDataAggregatedDataSource)
		{
			return sourceDepth(((XTwoDimensionalDataAggregatedDataSource) source).getDataSource());
		}

		return 0;
	}

	private static int sourceDepth(final ITwoDimensionalDataSource source)
	{
		if (source instanceof IDependsOnSource)
		{
			return 1 + sourceDepth(((IDependsOnSource) source).getDependency());
		}
		else if ( source instanceof IHasMatrix )
		{
			QMatrix matrix = ((IHasMatrix)source).getMatrix();
			
			if ( matrix != null )
			{
				QAggregationMatrix aggMatrix = matrix.getInterface( QAggregationMatrix.class );
				if ( aggMatrix != null )
				{
					if ( aggMatrix.getDataSource() != null )
					{
						return 1 + sourceDepth( aggMatrix.getDataSource() );
					}
				}
			}
		}

		return 0;
	}
}
