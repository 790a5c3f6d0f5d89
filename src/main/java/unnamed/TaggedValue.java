/*
 * Serializable holder whose kind selects the payload type: 0 for a Process set later through
 * payload, 1 for a compiled Pattern.
 */
package unnamed;

import java.io.Serializable;
import java.util.regex.Pattern;

public final class TaggedValue implements Serializable {
    public final byte kind;
    public Object payload;

    public TaggedValue() {
        kind = 0;
    }

    public TaggedValue(String regex) {
        kind = 1;
        payload = Pattern.compile(regex);
    }

    @Override
    public final String toString() {
        switch (kind) {
            case 0:
                // A kind 0 holder with no process set yet prints null.
                return String.valueOf((Process) payload);
            default:
                return ((Pattern) payload).toString();
        }
    }
}
