/*
 * Wraps a throwable as a serializable value whose equality, hash code and text all come from the
 * wrapped throwable.
 */
package unnamed;

import java.io.Serializable;

public final class Failure implements Serializable {

    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof Failure) {
            Throwable otherException = ((Failure) other).exception;
            // Throwable does not override equals, so this is reference identity unless a subclass
            // of the wrapped exception overrides it.
            if (this.exception.equals(otherException)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return exception.hashCode();
    }

    @Override
    public final String toString() {
        return "Failure(" + exception + ")";
    }
}
