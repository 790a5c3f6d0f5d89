/*
 * Runs the startup capability probe in the activity's WebView and asks for notification permission
 * at most once per process. The systemProbe state set by loadProbe is what SystemProbeCallback
 * checks before using a result.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.telsara.mobile.mobileActivity;

public final class ProbeController {
    public final mobileActivity activity;

    public ProbeController(mobileActivity activity) {
        this.activity = activity;
    }

    /**
     * Requests POST_NOTIFICATIONS at most once per process, only on API 33+ and for a positive
     * task count. The flag is set before the grant check, so an existing grant also uses up the
     * single attempt.
     */
    public final void requestNotificationPermission(final int taskCount) {
        if (taskCount <= 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || mobileActivity.notificationPermissionRequested) return;
        // A destroyed or finishing activity returns before the flag is set, so the single attempt
        // is kept for a later activity.
        if (activity.isDestroyed() || activity.isFinishing()) return;
        mobileActivity.notificationPermissionRequested = true;

        if (activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            return;
        try {
            // Request code 4 marks the notification request; a RuntimeException is logged and the
            // attempt still counts.
            activity.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 4);
        } catch (RuntimeException error) {
            Log.w("CODAMobile", "Unable to request notification permission", error);
        }
    }

    public final void loadProbe(Uri target) {
        if (activity.stopped || activity.startupFailed || activity.isDestroyed()) return;
        // targetUri is stored before the null check, so a null target clears it and loads nothing.
        activity.targetUri = target;
        if (target == null) return;
        if (activity.webView == null) {
            // An empty webViewError falls back to the generic message.
            String message = activity.webViewError.length() != 0 ? activity.webViewError : "系统 WebView 无法初始化";
            activity.showStartupError(message, null);
            return;
        }
        activity.state = "systemProbe";
        // Removing before posting keeps only one 30-second timeout pending across repeated loads.
        activity.handler.removeCallbacks(activity.timeoutRunnable);
        activity.handler.postDelayed(activity.timeoutRunnable, 30000L);
        // The probe flag is appended to any existing query, so ?a=b becomes ?a=b&probe=1.
        Uri probeUri = target.buildUpon().appendQueryParameter("probe", "1").build();
        WebView webView = activity.webView;
        if (webView != null) webView.loadUrl(probeUri.toString());
    }
}
