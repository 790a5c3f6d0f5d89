/*
 * An unchecked exception that carries only its message.
 */
package unnamed;

/**
 * Thrown by MobileServiceKt.throwLateinit when a view is read before it was set.
 */
public final class LateinitException extends RuntimeException {
    public LateinitException(String message) {
        super(message);
    }
}
