/*
 * Holds a fixed reference to the activity so it travels as one object.
 */
package unnamed;

import com.telsara.mobile.mobileActivity;

public final class ActivityHolder {
    public final mobileActivity activity;

    public ActivityHolder(mobileActivity activity) {
        this.activity = activity;
    }
}
