/*
 * Adapts WebView value callbacks to two actions chosen by kind. Kind 0 receives a script result
 * while handling back, with the activity and its WebView held as target and argument. Any other
 * kind receives a yes or no answer for a PermissionRequest, together with the resources it asked
 * for.
 */
package unnamed;

import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.telsara.mobile.mobileActivity;

public final class ValueCallbackAdapter implements ValueCallback {
    public final byte kind;
    public final Object target;
    public final Object argument;

    public ValueCallbackAdapter(Object target, Object argument, byte kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    public final void onReceiveValue(Object obj) {
        switch (this.kind) {
            case 0: {
                mobileActivity activity = (mobileActivity) this.target;
                WebView webView = (WebView) this.argument;
                // evaluateJavascript delivers the result JSON-encoded, so a script returning true
                // arrives as the text true.
                String raw = (String) obj;
                // "true" means the page dealt with back itself, so only the haptic feedback runs.
                // Any other value falls back to WebView history, or closes the activity when there
                // is none.
                if (!MobileServiceKt.equalsNullSafe(raw, "true")) {
                    if (webView.canGoBack()) {
                        // Feedback is given when stepping back in history or when the page handled
                        // back itself, but not when the activity finishes.
                        activity.performHaptic("back");
                        webView.goBack();
                    } else {
                        activity.finish();
                    }
                    return;
                }
                activity.performHaptic("back");
                return;
            }
            default: {
                PermissionRequest request = (PermissionRequest) this.target;
                String[] resources = (String[]) this.argument;
                // A true answer grants only the stored resources; any other value denies the whole
                // request.
                if (MobileServiceKt.equalsNullSafe((Boolean) obj, Boolean.TRUE)) {
                    request.grant(resources);
                } else {
                    request.deny();
                }
                return;
            }
        }
    }
}
