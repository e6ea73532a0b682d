/*
 * Sorts a list ascending or descending when its first non-null element is Comparable, and
 * otherwise returns the list unchanged. sort decides whether sorting applies. sortComparable does
 * the ordering through QuickSort and uses a reversing comparator for descending order.
 */
package com.sytalin.aggregation.core.api;

import com.subx.general.core.iapi.collection.QuickSort;
import com.subx.general.core.iapi.util.ObjectUtilities;
import com.subx.general.data.core.api.Sort;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class Sorter
{
    private static class InverseComparator<T extends Comparable<T>> implements Comparator<T>
    {
        @Override
        public int compare( T o1, T o2 )
        {
            // The arguments are swapped, so the natural order is reversed: comparing 1 with 2
            // gives the result of comparing 2 with 1.
            return ObjectUtilities.compare( o2, o1 );
        }
    }

    public static List<?> sort( List<Object> list, Sort sort )
    {
        // Sort.None, or a list of fewer than two elements, needs no work, so the same list is
        // returned.
        if ( sort != Sort.None && list.size() >= 2 )
        {
            Object first = firstNonNull( list );
            // Only the first non-null element is tested; an all-null list yields null here and
            // comes back unsorted.
            if ( first instanceof Comparable )
            {
                List<Comparable> newList = ObjectUtilities.cast( list );
                sortComparable( newList, sort );
                return newList;
            }
        }
        return list;
    }

    private static Object firstNonNull( List<Object> list )
    {
        for ( Object object : list )
        {
            if ( object != null )
            {
                return object;
            }
        }
        return null;
    }

    public static <T extends Comparable<T>> void sortComparable( List<T> list, Sort sort )
    {
        // Any Sort value other than Ascending or Descending leaves the list untouched.
        if ( sort == Sort.Ascending )
        {
            QuickSort.sort( list );
        }
        else if ( sort == Sort.Descending )
        {
            QuickSort.sort( list, new InverseComparator<T>() );
        }
    }
}
