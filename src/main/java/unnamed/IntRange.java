/*
 * Represents an arithmetic progression of ints with a non-zero step. The constructor normalises
 * the end bound so that last is a value actually reached from first. IntRangeIterator walks that
 * progression and relies on this alignment to stop exactly on last. Equality and hashing treat
 * every empty progression as the same value.
 */
package unnamed;

import java.util.Iterator;

public final class IntRange implements Iterable {
    public final int first;
    public final int last;
    public final int step;

    public IntRange(int start, int end, int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        }
        // The negative branch below negates step, and negating MIN_VALUE overflows back to itself.
        if (step == Integer.MIN_VALUE) {
            throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
        }

        this.first = start;
        if (step > 0) {
            if (start < end) {
                // Moves end down to the largest value not above it that is congruent to start
                // modulo step. For example, start 0, end 10, step 3 gives offsets 1 and 0 and a
                // distance of 1, so last is 9. When start is not below end, end is kept as is.
                int endRemainder = end % step;
                int endOffset = endRemainder < 0 ? endRemainder + step : endRemainder;
                int startOffset = start % step;
                if (startOffset < 0) {
                    startOffset += step;
                }
                int distance = endOffset - startOffset;
                if (distance < 0) {
                    distance += step;
                }
                end -= distance;
            }
        } else if (step < 0) {
            if (start > end) {
                // Mirror case that moves end up to the nearest value in the progression. For
                // example, start 10, end 0, step -4 gives offsets 2 and 0, so last is 2 and the
                // values are 10, 6, 2.
                int stride = -step;
                int startOffset = start % stride;
                if (startOffset < 0) {
                    startOffset += stride;
                }
                int endOffset = end % stride;
                if (endOffset < 0) {
                    endOffset += stride;
                }
                int distance = startOffset - endOffset;
                if (distance < 0) {
                    distance += stride;
                }
                end += distance;
            }
        } else {
            throw new IllegalArgumentException("Step is zero.");
        }
        this.last = end;
        this.step = step;
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof IntRange)) {
            return false;
        }
        // Any two empty ranges compare equal, whatever their bounds or step.
        if (isEmpty() && ((IntRange) obj).isEmpty()) {
            return true;
        }
        IntRange other = (IntRange) obj;
        return this.first == other.first && this.last == other.last && this.step == other.step;
    }

    public final int hashCode() {
        // Empty ranges share -1 so hashing agrees with equals; step is left out of the hash, which
        // equals still permits.
        if (isEmpty()) {
            return -1;
        }
        return (this.first * 31) + this.last;
    }

    public final boolean isEmpty() {
        return this.step > 0 ? this.first > this.last : this.first < this.last;
    }

    public final Iterator iterator() {
        return new IntRangeIterator(this.first, this.last, this.step);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.first);
        sb.append("..");
        sb.append(this.last);
        return sb.toString();
    }
}
