package util.ranges;

import app.util.collect.ProgressionIterator;

/**
 * Steps from first to last by step; ProgressionIterator.next() does the stepping on these fields.
 */
public class IntStepIterator extends ProgressionIterator {
    public int next;
    public final int last;
    public final int step;
    public boolean hasNext;

    public IntStepIterator(int first, int last, int step) {
        this.next = first;
        this.last = last;
        this.step = step;
        // The progression is empty when it runs against the step, e.g. 5 to 1 by 2; a step of 0
        // takes the descending test.
        this.hasNext = step > 0 ? first <= last : first >= last;
    }

    @Override
    public boolean hasNext() {
        return this.hasNext;
    }
}
