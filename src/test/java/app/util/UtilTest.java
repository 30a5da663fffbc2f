/*
 * Tests for small utility types: Pair's equality, hash code and text form, arrayListOf copying an
 * array into a new list, IntStepIterator stepping up to its last value, and ThrowableSuppressor
 * attaching one exception to another. Each test builds its values directly and checks the results
 * with JUnit assertions, with no shared state between tests.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.util.collect.ArrayListsKt;
import app.util.error.ThrowableSuppressor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.NoSuchElementException;
import org.junit.Test;
import util.ranges.IntStepIterator;

public class UtilTest {
    @Test
    public void pairComparesHashesAndPrintsBothParts() {
        assertEquals(new Pair<>("a", null), new Pair<>("a", null));
        assertNotEquals(new Pair<>("a", 1), new Pair<>("a", 2));
        assertNotEquals(new Pair<>(null, 1), new Pair<>("a", 1));
        // A null second part adds nothing to the hash, so ("a", null) hashes to "a".hashCode() *
        // 31 + 0.
        assertEquals("a".hashCode() * 31, new Pair<>("a", null).hashCode());
        // Integer hash codes are the values themselves, so (2, 5) gives 2 * 31 + 5 = 67.
        assertEquals(2 * 31 + 5, new Pair<>(2, 5).hashCode());
        assertEquals("(a, null)", new Pair<>("a", null).toString());
    }

    @Test
    public void arrayListOfCopiesIntoANewMutableList() {
        String[] values = {"x", "y"};
        ArrayList<String> list = ArrayListsKt.arrayListOf(values);
        // Adding to the list while the array keeps its two values shows the list is a copy, not a
        // view of the array.
        list.add("z");
        assertEquals(Arrays.asList("x", "y", "z"), list);
        assertArrayEquals(new String[] {"x", "y"}, values);
        // With no arguments the result is still a mutable list.
        ArrayList<String> empty = ArrayListsKt.arrayListOf();
        empty.add("a");
        assertEquals(1, empty.size());
    }

    @Test
    public void progressionIteratorStepsToLastThenStops() {
        // From 1 by 3 the values are 1, 4 and 7; since 7 equals last, hasNext turns false after it
        // and a further next() must throw.
        IntStepIterator iterator = new IntStepIterator(1, 7, 3);
        assertEquals(1, iterator.next());
        assertEquals(4, iterator.next());
        assertTrue(iterator.hasNext());
        assertEquals(7, iterator.next());
        assertFalse(iterator.hasNext());
        assertThrows(NoSuchElementException.class, iterator::next);
    }

    @Test
    public void throwableSuppressorAttachesTheSuppressed() throws Exception {
        Exception target = new Exception("target");
        Exception suppressed = new Exception("suppressed");
        new ThrowableSuppressor().addSuppressed(target, suppressed);
        // getSuppressed must hold exactly the one attached exception.
        assertArrayEquals(new Throwable[] {suppressed}, target.getSuppressed());
    }
}
