/*
 * Orders lists of values for aggregation, either in a fixed order for localized month and weekday
 * names or through ObjectComparator. The date symbol tables, their regex patterns and the
 * comparators in both directions are built once when the class loads, using the system default
 * locale, and share the same index order: full months, short months, full weekdays, short
 * weekdays. sort and sortChanged look first for a matching date symbol list and fall back to
 * ObjectComparator.
 */
package com.sytalin.aggregation.core.api;

import com.sytalin.aggregation.core.internal.matrix.Properties;
import com.subx.general.core.api.numberformat.LocaleResolver;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.data.core.api.Sort;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Sorter {

    private static final DateFormatSymbols DATE_FORMAT_SYMBOLS = new DateFormatSymbols(LocaleResolver.unassessedSystemDefault());
    private static final List<String[]> DATE_SYMBOL_LISTS = Arrays.asList(
            DATE_FORMAT_SYMBOLS.getMonths(), DATE_FORMAT_SYMBOLS.getShortMonths(),
            DATE_FORMAT_SYMBOLS.getWeekdays(), DATE_FORMAT_SYMBOLS.getShortWeekdays());

    /**
     * Each pattern joins one symbol list with "|" and also accepts the literal "__NULL__", so a
     * value matches only if it equals one of the names or that token.
     */
    private static final List<Pattern> DATE_SYMBOL_PATTERNS = DATE_SYMBOL_LISTS.stream()
            .map(Arrays::stream)
            .map(s -> s.collect(Collectors.joining("|", "__NULL__|", "")))
            .map(Pattern::compile)
            .collect(Collectors.toList());

    /**
     * Orders by position in the symbol array, so in an English default locale "January" (0) comes
     * before "March" (2), and a value not in the array gets -1 and sorts first.
     */
    private static final List<Comparator<Object>> DATE_SYMBOL_COMPARATORS = DATE_SYMBOL_LISTS.stream()
            .map(Arrays::asList)
            .map(list -> Comparator.comparing(list::indexOf))
            .collect(Collectors.toList());
    private static final List<Comparator<Object>> DATE_SYMBOL_COMPARATORS_DESC = DATE_SYMBOL_COMPARATORS.stream()
            .map(Comparator::reversed)
            .collect(Collectors.toList());

    
    /**
     * The supplier is called once per pattern, so it must give a fresh stream each time. An empty
     * stream matches the first pattern, so it returns the month comparator. Any sort other than
     * Ascending and None gets the reversed comparator.
     */
    public static Optional<Comparator<Object>> getDateSymbolComparator(Supplier<Stream<?>> objects, Sort sort) {
        // there is special handling for sorting if the values are all localized date strings
        // so we'll check the objects against each list of date symbols (months, weekdays, full and short),
        // identify the appropriate comparator and return it
        // empty optional if the values didn't match any of the lists
        if (sort != Sort.None) {
            for(int i = 0; i < DATE_SYMBOL_PATTERNS.size(); i++) {
                Pattern pattern = DATE_SYMBOL_PATTERNS.get(i);
                if (objects.get().allMatch(val -> nullOrMatches(val, pattern))) {
                    return Optional.of(sort == Sort.Ascending ?
                            DATE_SYMBOL_COMPARATORS.get(i) :
                            DATE_SYMBOL_COMPARATORS_DESC.get(i));
                }
            }
        }
        return Optional.empty();
    }

    private static boolean nullOrMatches(Object val, Pattern pattern) {
        return val == null || (val instanceof String && pattern.matcher((String)val).matches());
    }

    private static Comparator<Object> getComparator(List<Object> list, Sort sort, boolean caseSensitive) {
        return getDateSymbolComparator(list::stream, sort).orElseGet(() -> new ObjectComparator(sort, caseSensitive));
    }

    /**
     * Sorts in place and returns the same list; lists with fewer than two elements are left alone.
     */
    public static List<?> sort(List<Object> list, Sort sort, boolean caseSensitive) {
        if (sort != Sort.None && list.size() > 1) {
            list.sort(getComparator(list, sort, caseSensitive));
        }

        return list;
    }

    public static List<?> sort(List<Object> list, Sort sort) {
        return sort(list, sort, true);
    }
    
    /**
     * Expects the list to be already sorted by the same comparator. For [1,3,5] and 4,
     * binarySearch returns -3, so 4 goes in at index 2; an equal value already present is inserted
     * at its found index. The date symbol order is not used here.
     */
    public static void addInOrder(List<Object> list, Object value, Sort sort, boolean caseSensitive) {
        if (list.isEmpty() || sort == Sort.None) {
            list.add(value);
        } else {
            Comparator<Object> comparator = new ObjectComparator(sort, caseSensitive);
            // a negative search result encodes the insertion point as -(insertionPoint) - 1
            int index = Collections.binarySearch(list, value, comparator);
            list.add(index < 0 ? -index - 1 : index, value);
        }
        
    }
    
    public static class ObjectComparator implements Comparator<Object> {

        private Sort sort;
        private Comparator<String> stringComparator;

        public ObjectComparator(Sort sort) {
            this(sort, true);
        }
        public ObjectComparator(Sort sort, boolean caseSensitive) {
            this.sort = sort;
            // The utility receives the inverse of caseSensitive.
            stringComparator = CollectionUtilities.alphaNumericComparator(!caseSensitive);
        }

        @Override
        public int compare(Object o1, Object o2) {

            // in case we get passed a PrimaryKey - unwrap it
            if (o1 instanceof PrimaryKey) {
                o1 = ((PrimaryKey)o1).getValue();
                o2 = ((PrimaryKey)o2).getValue();
            }

            // Null-like values, as judged by Properties.isNull, sort first in ascending order and
            // last in any other order.
            if (Properties.isNull(o1) && Properties.isNull(o2)) {
                return 0;
            } else if (Properties.isNull(o1)) {
                return sort == Sort.Ascending ? -1 : 1;
            } else if (Properties.isNull(o2)) {
                return sort == Sort.Ascending ? 1 : -1;
            } else {
                if (!(o1 instanceof Comparable) || !(o2 instanceof Comparable)) {
                    throw new IllegalArgumentException("Arguments must implement comparable");
                } else {
                    Comparable c1 = (Comparable)o1;
                    Comparable c2 = (Comparable)o2;

                    if (c1.getClass().equals(c2.getClass())) {
                        if (c1 instanceof String) {
                            return sort == Sort.Ascending ? stringComparator.compare((String)c1, (String)c2) :
                                    stringComparator.compare((String) c2, (String) c1);
                        } else {
                            return sort == Sort.Ascending ? c1.compareTo(c2) : c2.compareTo(c1);
                        }
                    } else {
                        // not the same class - compare by class name
                        String s1 = c1.getClass().getName();
                        String s2 = c2.getClass().getName();

                        return sort == Sort.Ascending ? s1.compareTo(s2) : s2.compareTo(s1);
                    }
                }
            }
        }
    }

    /**
     * Compares the date comparators chosen for the old and new values; they are shared static
     * instances, so the Optionals are equal only when both sets match the same symbol list or
     * neither matches. With Sort.None both are empty and the result is false.
     */
    public static boolean sortChanged(Supplier<Stream<?>> existing, Collection<?> newValues, Sort sort) {
        return !getDateSymbolComparator(existing, sort).equals(getDateSymbolComparator(newValues::stream, sort));
    }

}
