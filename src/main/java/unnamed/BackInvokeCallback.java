/*
 * Forwards a system back-navigation callback to the activity's handleBack, so back gestures reach
 * the activity's own back handling.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

import com.telsara.mobile.mobileActivity;

public final class BackInvokeCallback implements OnBackInvokedCallback {
    public final mobileActivity activity;

    public BackInvokeCallback(mobileActivity activity) {
        this.activity = activity;
    }

    public final void onBackInvoked() {
        activity.handleBack();
    }
}
