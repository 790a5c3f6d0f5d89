/*
 * Reads Build.VERSION.SDK_INT by reflection; sdkInt stays null off Android, on any lookup error,
 * or for a non-positive value.
 */
package unnamed;

public abstract class SdkVersion {

    public static final Integer sdkInt;

    static {
        Integer value;
        try {
            Object result = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
            value = (result instanceof Integer) ? (Integer) result : null;
        } catch (Throwable ignored) {
            value = null;
        }
        sdkInt = value == null || value <= 0 ? null : value;
    }

}
