package app.util;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

/**
 * Equal when both parts are equal, nulls included.
 */
public final class Pair<A,B> implements Serializable {
    public final A first;
    public final B second;

    public Pair(A a1, B B) {
        this.first = a1;
        this.second = B;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Pair) {
                Pair pair = (Pair) obj;
                if (Intrinsics.areEqual(this.first, pair.first) && Intrinsics.areEqual(this.second, pair.second)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int i = 0;
        A a1 = this.first;
        // Null parts hash as 0; e.g. first hashing to 2 and second to 5 gives 2*31+5 = 67.
        int hashCode = (a1 != null ? a1.hashCode() : 0) * 31;
        B b = this.second;
        if (b != null) {
            i = b.hashCode();
        }
        return hashCode + i;
    }

    @Override
    public String toString() {
        // Prints as (a, b), with a null part shown as null.
        return "(" + this.first + ", " + this.second + ")";
    }
}
