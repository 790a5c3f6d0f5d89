package unnamed;

import java.util.Iterator;

public final class IntRange implements Iterable {
    public final int first;
    public final int last;
    public final int step;

    public IntRange(int start, int end, int step) {
        // A step of zero would never advance, and MIN_VALUE cannot be negated without overflow.
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        }
        if (step == Integer.MIN_VALUE) {
            throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
        }

        this.first = start;
        // Moves last to the final value reachable from first by step. For 0..10 step 3, last
        // becomes 9; for 1..10 step 3 it stays 10.
        if (step > 0) {
            // Only adjusted when start is below end; equal or empty bounds are kept as given.
            if (start < end) {
                int end2 = end % step;
                // Java % keeps the dividend's sign, so negative remainders are shifted into
                // 0..step-1 before the offsets are compared.
                int i = end2 < 0 ? end2 + step : end2;
                int first2 = start % step;
                if (first2 < 0) {
                    first2 += step;
                }
                int to = i - first2;
                if (to < 0) {
                    to += step;
                }
                end -= to;
            }
        } else if (step < 0) {
            // Mirrors the ascending case: 10 down to 0 step -3 raises last to 1, giving 10, 7, 4,
            // 1.
            if (start > end) {
                int step2 = -step;
                int first3 = start % step2;
                if (first3 < 0) {
                    first3 += step2;
                }
                int end3 = end % step2;
                if (end3 < 0) {
                    end3 += step2;
                }
                int to2 = first3 - end3;
                if (to2 < 0) {
                    to2 += step2;
                }
                end += to2;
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
        // All empty ranges compare equal whatever their bounds, and hashCode returns -1 for them
        // to stay consistent.
        if (isEmpty() && ((IntRange) obj).isEmpty()) {
            return true;
        }
        IntRange intRange = (IntRange) obj;
        return this.first == intRange.first && this.last == intRange.last && this.step == intRange.step;
    }

    public final int hashCode() {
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
