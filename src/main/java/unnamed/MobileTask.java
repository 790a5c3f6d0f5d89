/*
 * Runs one of several actions chosen by kind, casting target and argument to the types that kind
 * expects. Kind 0 sends a map to the activity's page as a custom window event. Kind 1 triggers
 * haptic feedback, and any other kind reports a fatal error.
 */
package unnamed;

import android.webkit.WebView;

import com.telsara.mobile.mobileActivity;
import com.telsara.mobile.mobileService;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

public final class MobileTask implements Runnable {
    public final byte kind;
    public final Object target;
    public final Serializable argument;

    public MobileTask(Object target, Serializable argument, byte kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    public final void run() {
        switch (this.kind) {
            case 0: {
                mobileActivity activity = (mobileActivity) this.target;
                HashMap detail = (HashMap) this.argument;
                // The event is dropped, not queued, when the page isn't ready or there is no
                // WebView.
                if (activity.isWebReady()) {
                    WebView webView = activity.webView;
                    if (webView != null) {
                        // JSONObject turns the map into a JSON object literal, which is embedded
                        // as the event detail.
                        webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('coda:mobile-save',{detail:" + new JSONObject(detail) + "}))", null);
                    }
                }
                return;
            }
            case 1: {
                mobileActivity activity = (mobileActivity) this.target;
                String hapticKind = (String) this.argument;
                activity.performHaptic(hapticKind);
                return;
            }
            default: {
                // Here target carries the message string and argument carries the exception.
                String message = (String) this.target;
                Exception error = (Exception) this.argument;
                MobileServiceKt.reportFatal(message, error);
                return;
            }
        }
    }
}
