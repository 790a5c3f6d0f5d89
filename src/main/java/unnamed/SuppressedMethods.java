/*
 * Looks up Throwable's public addSuppressed(Throwable) once at class load for addSuppressedSafely
 * to call reflectively. The field stays null when no such method exists.
 */
package unnamed;

import java.lang.reflect.Method;

public abstract class SuppressedMethods {

    public static final Method addSuppressedMethod;

    static {
        Method method = null;
        Method[] methods = Throwable.class.getMethods();
        for (Method item : methods) {
            if (MobileServiceKt.equalsNullSafe(item.getName(), "addSuppressed")) {
                Class<?>[] parameterTypes = item.getParameterTypes();
                // Both the name and a single Throwable parameter must match; the first match wins.
                if (parameterTypes.length == 1 && MobileServiceKt.equalsNullSafe(parameterTypes[0], Throwable.class)) {
                    method = item;
                    break;
                }
            }
        }
        addSuppressedMethod = method;
    }
}
