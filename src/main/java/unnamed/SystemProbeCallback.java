/*
 * Turns the probe result into a JSONObject for the activity, or into a startup error when parsing
 * fails.
 */
package unnamed;

import android.util.Log;
import android.webkit.ValueCallback;

import com.telsara.mobile.mobileActivity;

import java.io.IOException;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class SystemProbeCallback implements ValueCallback {
    public final mobileActivity activity;

    public SystemProbeCallback(mobileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(Object value) {
        String result = (String) value;
        // Results arriving after the activity has stopped, failed, been destroyed or left
        // systemProbe are dropped.
        if (activity.stopped || activity.startupFailed || activity.isDestroyed() || !MobileServiceKt.equalsNullSafe(activity.state, "systemProbe")) return;
        try {
            // The value is JSON text whose top value must itself be a string holding an object:
            // the text "\"{}\"" yields the string {} and then an empty object. A null value parses
            // as null and fails the check.
            Object probe = new JSONTokener(result == null ? "null" : result).nextValue();
            if (!(probe instanceof String)) throw new IOException("Missing browser probe result.");
            activity.onProbeResult(new JSONObject((String) probe));
        } catch (Exception error) {
            activity.webViewError = "系统 WebView 无法完成能力检测";
            Log.w("CODAMobile", "系统 WebView 无法完成能力检测", error);
            activity.showStartupError(activity.webViewError, error);
        }
    }
}
