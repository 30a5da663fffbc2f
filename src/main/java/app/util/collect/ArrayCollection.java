package app.util.collect;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A read-only Collection over the given array, e.g. for new ArrayList<>(it) to copy the elements.
 */
public final class ArrayCollection<T> extends AbstractCollection<T> {
    public final T[] values;
    public final boolean isVarargs;

    public ArrayCollection(T[] values, boolean isVarargs) {
        this.values = values;
        this.isVarargs = isVarargs;
    }

    @Override
    public int size() {
        return this.values.length;
    }

    @Override
    public Iterator<T> iterator() {
        // Arrays.asList is backed by values rather than a copy, so iteration sees later writes to
        // the array, and removal is unsupported.
        return Arrays.asList(this.values).iterator();
    }
}
