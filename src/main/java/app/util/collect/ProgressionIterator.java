/*
 * Steps through integers from next toward last by step, using fields kept in the subclass.
 */
package app.util.collect;

import java.util.Iterator;
import java.util.NoSuchElementException;

import util.ranges.IntStepIterator;

public abstract class ProgressionIterator implements Iterator {
    @Override
    public Object next() {
        // The stepping state lives in the subclass.
        IntStepIterator iterator = (IntStepIterator) this;
        int i = iterator.next;
        // The value equal to last is returned once while hasNext is set. The next call throws. For
        // next 1, step 2 and last 5, it yields 1, 3, 5 and then throws.
        if (i == iterator.last) {
            if (iterator.hasNext) {
                iterator.hasNext = false;
            } else {
                throw new NoSuchElementException();
            }
        } else {
            iterator.next = iterator.step + i;
        }
        return Integer.valueOf(i);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
