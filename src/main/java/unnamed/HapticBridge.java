/*
 * Exposes haptic(kind) to page scripts; WebView runs such calls off the main thread, so each is
 * posted to the activity's handler as a MobileTask.
 */
package unnamed;

import android.webkit.JavascriptInterface;

import com.telsara.mobile.mobileActivity;

public final class HapticBridge {
    public final mobileActivity activity;

    public HapticBridge(mobileActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final void haptic(String kind) {
        activity.handler.post(new MobileTask(activity, kind, (byte) 1));
    }
}
