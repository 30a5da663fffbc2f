/*
 * Holds two values as one immutable, serializable pair. Two pairs are equal when both sides match
 * by Objects.equals, with null equal only to null. The hash and the text form are built from both
 * sides in the same way.
 */
package app.util;

import java.io.Serializable;
import java.util.Objects;

public final class Pair<A,B> implements Serializable {
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Pair) {
                Pair pair = (Pair) obj;
                // The cast is to the raw Pair type, so the type arguments are never checked; only
                // the two held values decide equality.
                if (Objects.equals(this.first, pair.first) && Objects.equals(this.second, pair.second)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int secondHash = 0;
        // A null side counts as 0. For example, hashes 2 and 3 give 2 * 31 + 3 = 65.
        int hashCode = (this.first != null ? this.first.hashCode() : 0) * 31;
        if (this.second != null) {
            secondHash = this.second.hashCode();
        }
        return hashCode + secondHash;
    }

    @Override
    public String toString() {
        return "(" + this.first + ", " + this.second + ")";
    }
}
