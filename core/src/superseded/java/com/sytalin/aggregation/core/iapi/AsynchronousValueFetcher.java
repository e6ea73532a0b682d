/*
 * Runs a value fetch on a background executor and hands the result to callbacks. A request that
 * arrives while a fetch is pending joins that fetch's callback list instead of starting another
 * fetch. dispatch clears the pending fetch and then calls each waiting callback with the values,
 * or with null if the fetch failed. getValues and dispatch both synchronize on this instance, so
 * adding a callback and dispatching cannot interleave.
 */
package com.sytalin.aggregation.core.iapi;

import com.sytalin.aggregation.core.api.AggregatorOperationFailedException;
import com.sytalin.aggregation.core.api.IAggregationField.ValuesCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AsynchronousValueFetcher
{
	/**
	 * One worker thread is shared by every instance, so fetches from all fetchers run one at a
	 * time in submission order.
	 */
	private static final Executor cExecutor = Executors.newFixedThreadPool(1);
	
	public interface IValuesFetcher
	{
		List<?> getValues();
	}
	
	private class ValueFetchingThread implements Runnable
	{
		private final List<ValuesCallback> callbacks = new ArrayList<ValuesCallback>();

		public ValueFetchingThread(ValuesCallback callback)
		{
			add(callback);
		}

		public void add(ValuesCallback callback)
		{
			callbacks.add(callback);
		}
		
		public void run()
		{
			List<?> uniqueValues;
			try
			{
				uniqueValues = fetcher.getValues();
			}
			catch (AggregatorOperationFailedException e)
			{
				// a failed fetch is reported to the callbacks as null
				uniqueValues = null;
			}
			
			dispatch(uniqueValues, callbacks);
		}
	};

	private IValuesFetcher fetcher;
	private ValueFetchingThread	fetcherThread;

	public AsynchronousValueFetcher(IValuesFetcher fetcher)
	{
		this.fetcher = fetcher;
	}	

	public synchronized void getValues(ValuesCallback callback)
	{
		if (fetcherThread != null)
		{
			fetcherThread.add(callback);
		}
		else
		{
			fetcherThread = new ValueFetchingThread(callback);
			cExecutor.execute(fetcherThread);
		}
	}

	private synchronized void dispatch(List<?> values, List<ValuesCallback> list)
	{
		// This is cleared before the callbacks run, so any later getValues call, including one
		// made from inside a callback, starts a fresh fetch.
		fetcherThread = null;
		for (ValuesCallback callback : list)
		{
			callback.callBack(values);
		}
	}
}
