package unnamed;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Kind 0 holds a Process set after construction; toString prints "null" while it is unset. Kind 1
 * holds a Pattern compiled from the argument, and an invalid regex throws PatternSyntaxException.
 */
public final class TaggedValue implements Serializable {
    public final byte kind;
    public Object payload;

    public TaggedValue() {
        super();
        kind = 0;
    }

    public TaggedValue(String path) {
        super();
        kind = 1;
        Pattern compile = Pattern.compile(path);
        payload = compile;
    }

    @Override
    public final String toString() {
        switch (kind) {
            case 0: {
                Process process = (Process) payload;
                String stringValue = String.valueOf(process);
                return stringValue;
            }
            default: {
                Pattern pattern = (Pattern) payload;
                String stringValue = pattern.toString();
                return stringValue;
            }
        }
    }
}
