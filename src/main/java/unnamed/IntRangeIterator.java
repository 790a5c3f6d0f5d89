/*
 * Yields each value of an int progression from start to end, boxed as an Object. End must be
 * reachable from start in whole steps, as IntRange arranges, or next never meets it.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntRangeIterator implements Iterator {
    public final int step;
    public final int end;
    public boolean hasNextValue;
    public int nextValue;

    public IntRangeIterator(int start, int end, int step) {
        this.step = step;
        this.end = end;
        boolean hasNext = step > 0 ? start <= end : start >= end;
        this.hasNextValue = hasNext;
        // An empty progression parks at end with the flag cleared, so the first call to next
        // throws.
        this.nextValue = hasNext ? start : end;
    }

    public final boolean hasNext() {
        return this.hasNextValue;
    }

    public final Object next() {
        int value = this.nextValue;
        // Reaching end clears the flag, so the last element is returned once and any further call
        // throws.
        if (value == this.end) {
            if (this.hasNextValue) {
                this.hasNextValue = false;
            } else {
                throw new NoSuchElementException();
            }
        } else {
            this.nextValue = this.step + value;
        }
        return value;
    }

    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
