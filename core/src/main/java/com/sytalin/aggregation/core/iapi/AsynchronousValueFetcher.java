/*
 * Runs a value fetch in the background and hands the result to every callback that asked while
 * that fetch was pending. A second getValues call during a fetch joins the pending run instead of
 * starting another. A fetch that fails with AggregatorOperationFailedException delivers null to
 * every waiting callback.
 */
package com.sytalin.aggregation.core.iapi;

import com.sytalin.aggregation.core.api.AggregatorOperationFailedException;
import com.sytalin.aggregation.core.api.IAggregationField;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Asynchronously fetches values from a data source
 */
public class AsynchronousValueFetcher
{
  /**
   * Fetches values
   */
  public interface IValuesFetcher
  {
    /**
     * Fetches the values
     * 
     * @return the values
     */
    List <?> getValues ();
  }
  
  /**
   * One thread is shared by every fetcher instance, so fetches from all instances run one at a
   * time in submission order.
   */
  private static final Executor cExecutor = Executors.newFixedThreadPool (1);

  private ValueFetchingThread fetcherThread;
  private IValuesFetcher fetcher;

  /**
   * Creates a new asynchronous fetcher
   * 
   * @param fetcher the fetcher
   */
  public AsynchronousValueFetcher (IValuesFetcher fetcher)
  {
    this.fetcher = fetcher;
  }
  
  /**
   * Gets values using the provided callback
   * 
   * @param callback the callback parameter
   */
  public synchronized void getValues (IAggregationField.ValuesCallback callback)
  {
    // A pending run collects the new callback; otherwise a new run is created and queued.
    if (fetcherThread != null)
      fetcherThread.add (callback);
    else
    {
      fetcherThread = new ValueFetchingThread (callback);
      cExecutor.execute (fetcherThread);
    }
  }
  
  private synchronized void dispatch(List<?> values, List<IAggregationField.ValuesCallback> list)
  {
    // The run is cleared under the same lock as getValues, so no callback can be added while this
    // list is being dispatched. Any later request starts a fresh fetch, and callbacks run while
    // the lock is held.
    fetcherThread = null;
    for (IAggregationField.ValuesCallback callback: list)
    {
      callback.callBack (values);
    }
  }
  
  private class ValueFetchingThread implements Runnable
  {
    private final List <IAggregationField.ValuesCallback> callbacks = new ArrayList <> ();
    
    public ValueFetchingThread (IAggregationField.ValuesCallback callback)
    {
      add (callback);
    }
    
    public void add (IAggregationField.ValuesCallback callback)
    {
      callbacks.add (callback);
    }
    
    @Override
    public void run ()
    {
      List<?> uniqueValues;
      try
      {
        uniqueValues = fetcher.getValues ();
      }
      catch (AggregatorOperationFailedException aofe)
      {
        // A failed fetch is passed on as null, so callbacks must accept a null list.
        uniqueValues = null;
      }
      dispatch (uniqueValues, callbacks);
    }
  }
}
