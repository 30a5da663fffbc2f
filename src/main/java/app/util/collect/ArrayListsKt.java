/*
 * Builds a mutable ArrayList from varargs, or a fresh empty list when none are given.
 */
package app.util.collect;

import java.util.ArrayList;

public class ArrayListsKt {
    public static final <T> ArrayList<T> arrayListOf(T... elements) {
        return elements.length == 0 ? new ArrayList<>() : new ArrayList<>(new ArrayCollection<>(elements, true));
    }
}
