/*
 * ArrayList that keeps its elements ordered by the given comparator by inserting each one at its
 * sorted position; any index passed to add or addAll is ignored. Only these add methods place
 * elements by the comparator; other inherited ArrayList methods such as set do not re-sort.
 */
package org.zenrodex.denotify.ui2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

public class SortedList<E> extends ArrayList<E> {

    private Comparator<E> comparator;

    public SortedList(int i, Comparator<E> comparator) {
        super(i);
        this.comparator = comparator;
    }

    public SortedList(Comparator<E> comparator) {
        this.comparator = comparator;
    }

    @Override
    public void add(int index, E element) {
        add(element);
    }

    @Override
    public boolean add(E element) {
        // The linear scan stops at the first element greater than the new one, so equal elements
        // keep insertion order: [1,3,5] plus 3 passes 1 and 3, stops at 5 and gives [1,3,3,5].
        int i = 0;
        while (i < size()
                && comparator.compare(element, get(i)) >= 0) {
            i++;
        }
        if (i < size()) {
            super.add(i, element);
        } else {
            super.add(element);
        }
        return true;
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        return addAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        // Each element is inserted on its own, so the cost grows with list size times the number
        // added; returns true even for an empty collection.
        for (E element : c) {
            add(element);
        }
        return true;
    }

}
