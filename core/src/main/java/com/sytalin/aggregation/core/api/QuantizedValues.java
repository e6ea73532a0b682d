/*
 * Holds the distinct values of a quantized field together with a parallel list of descriptor maps,
 * either as a flat list or as a nested grouping map. The two static create overloads pick the
 * variant, and callers then read it through getValues or getGroupedValues, with isGrouped telling
 * which one applies. The base class keeps the descriptors, the case-sensitivity flag and a cached
 * size, and each subclass sets that size itself. Only the flat variant supports union: it merges
 * another flat instance into this one in place, keeping the relative order of both and growing
 * descriptorValues alongside.
 */
package com.sytalin.aggregation.core.api;

import com.subx.general.data.core.api.Sort;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class QuantizedValues {

    /**
     * The overload is chosen by the static type of the argument: a Map gives the grouped variant
     * and a List the flat one. Either collection is stored as passed, not copied.
     */
    public static QuantizedValues create(Map<Object, ?> values, List<Map<String, Object>> descriptorValues, boolean caseSensitive) {
        return new GroupedValues(values, descriptorValues, caseSensitive);
    }
    public static QuantizedValues create(List<?> values, List<Map<String, Object>> descriptorValues, boolean caseSensitive) {
        return new UngroupedValues(values, descriptorValues, caseSensitive);
    }

    protected final boolean caseSensitive;
    protected final List<Map<String, Object>> descriptorValues;
    /**
     * Cached count that subclasses set in their constructors; the flat variant also refreshes it
     * after union, so size() never walks the data.
     */
    protected int size;

    protected QuantizedValues(List<Map<String,Object>> descriptorValues, boolean caseSensitive) {
        this.descriptorValues = descriptorValues;
        this.caseSensitive = caseSensitive;
    }

    /**
     * The default throws; only the flat variant overrides it, so check isGrouped first.
     */
    public List<?> getValues() {
        throw new UnsupportedOperationException();
    }

    public Map<Object, ?> getGroupedValues() {
        throw new UnsupportedOperationException();
    }

    public List<Map<String,Object>> getDescriptorValues() {
        return descriptorValues;
    }

    public boolean isGrouped() {
        return false;
    }

    public int size() {
        return size;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public abstract boolean isEmpty();
    /**
     * Merges the values of qValues into this instance and then applies the given sort unless it is
     * Sort.None.
     */
    public abstract void union(QuantizedValues qValues, Sort sort);

    private static class UngroupedValues extends QuantizedValues {

        final List<Object> values;

        public UngroupedValues(List<?> values, List<Map<String, Object>> descriptorValues, boolean caseSensitive) {
            super(descriptorValues, caseSensitive);
            // The caller's list is kept, and union inserts into it with addAll, so it must be a
            // mutable list and the caller sees the changes.
            this.values = (List<Object>)values;
            size = values.size();
        }

        @Override
        public boolean isEmpty() {
            return values.isEmpty();
        }

        @Override
        public List<?> getValues() {
            return values;
        }

        @Override
        public void union(QuantizedValues qValues, Sort sort) {
            // Needs the exact same runtime class, so a grouped instance can never be merged into a
            // flat one.
            if (qValues.getClass() != this.getClass()) {
                throw new IllegalArgumentException("Incompatible types for union");
            }
            UngroupedValues other = (UngroupedValues) qValues;

            List<Object> otherValues = other.values;

            // Position in values just after the last value both lists share; pending new values
            // are inserted there so they keep their place relative to that match.
            int insertionIndex = 0;
            List<Object> tempValues = new ArrayList<>();
            List<Map<String, Object>> tempDescriptors = new ArrayList<>();
            List<Map<String, Object>> descriptors = other.descriptorValues;
            for (int i = 0; i < otherValues.size(); i++) {
                Object otherValue = otherValues.get(i);
                // Lookup uses equals, so values of the other list that are already present are not
                // added again.
                int myIndex = values.indexOf(otherValue);
                if (myIndex < 0) {
                    // if we haven't found it add it to the temp list and hope we find a match
                    tempValues.add(otherValue);
                    // A descriptor is carried over only when the other list has one at the same
                    // index.
                    if (i < descriptors.size()) {
                        tempDescriptors.add(descriptors.get(i));
                    }
                } else {
                    // we have found a match so flush the temp list if it contains any values
                    if (!tempValues.isEmpty()) {
                        values.addAll(insertionIndex, tempValues);
                        if (!tempDescriptors.isEmpty()) {
                            descriptorValues.addAll(insertionIndex, tempDescriptors);
                        }
                        // Looked up again because the insertion just shifted positions and myIndex
                        // is stale. With this=[A,C] and other=[A,B,C,D], B waits in tempValues, is
                        // inserted at 1 to give [A,B,C], and insertionIndex becomes 3.
                        insertionIndex = values.indexOf(otherValue) + 1;
                        tempValues.clear();
                        tempDescriptors.clear();
                    } else {
                        insertionIndex = myIndex + 1;
                    }
                }
            }
            // if our temp list still has anything in it add it at the end
            if (!tempValues.isEmpty()) {
                values.addAll(tempValues);
                if (!tempDescriptors.isEmpty()) {
                    descriptorValues.addAll(tempDescriptors);
                }
                insertionIndex += tempValues.size();
                tempValues.clear();
            }
            if (sort != Sort.None) {
                Sorter.sort(values, sort);
            }
            size = values.size();
        }
    }


    private static class GroupedValues extends QuantizedValues {

        final Map<Object, Object> values;


        public GroupedValues(Map<Object, ?> values, List<Map<String, Object>> descriptorValues, boolean caseSensitive) {
            super(descriptorValues, caseSensitive);
            this.values = (Map<Object, Object>)values;
            this.size = computeSize(values);
        }

        /**
         * Counts leaves recursively: nested maps are summed, lists add their element count and any
         * other value adds one, so {a:[1,2], b:{c:x, d:[3]}} gives 2+1+1 = 4.
         */
        private int computeSize(Map<Object, ?> groupedValues) {
            int size = 0;
            for (Map.Entry<Object, ?> entry : groupedValues.entrySet()) {
                if (entry.getValue() instanceof Map) {
                    size += computeSize((Map<Object, ?>)entry.getValue());
                }else if (entry.getValue() instanceof List) {
                    size += ((List)entry.getValue()).size();
                }else {
                    size += 1;
                }
            }
            return size;
        }

        @Override
        public boolean isEmpty() {
            // Tests whether the top-level map is empty, not whether size is zero, so {a:[]} is not
            // empty yet has size 0.
            return values.isEmpty();
        }

        @Override
        public boolean isGrouped() {
            return true;
        }

        @Override
        public Map<Object, ?> getGroupedValues() {
            return values;
        }

        @Override
        public void union(QuantizedValues qValues, Sort sort) {
            if (qValues.getClass() != this.getClass()) {
                throw new IllegalArgumentException("Incompatible types for union");
            }

            // Even after the class check passes, grouped values cannot be merged, so this method
            // always throws.
            throw new UnsupportedOperationException("Cannot union grouped values");


        }
    }

}
