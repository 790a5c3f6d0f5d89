/*
 * Drives and restricts the activity's WebView. It marks startup done when the app's root page
 * finishes, runs a browser probe on the probe page, and turns main-frame load and HTTP errors into
 * startup error reports. It answers disallowed requests with an empty 403 and handles coda:
 * commands for restart, exit, file save and system-bar style. Links outside the app open in an
 * external activity. It reads and writes activity fields such as state, restarting and
 * pendingSaveUri, and changes service fields only under mobileService.lock.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.telsara.mobile.mobileActivity;
import com.telsara.mobile.mobileService;

import java.io.ByteArrayInputStream;
import java.util.Locale;
import java.util.regex.Pattern;

public final class MainWebViewClient extends WebViewClient {
    public final mobileActivity activity;

    public MainWebViewClient(mobileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // Callbacks that arrive after a restart, stop or destroy, and pages outside the app, are
        // ignored so they cannot change state.
        if (activity.restarting
                || activity.stopped
                || activity.isDestroyed()
                || url == null
                || !activity.isAppUri(Uri.parse(url))) {
            return;
        }
        Uri uri = Uri.parse(url);
        // Startup counts as complete only for the plain root path while state is page; for
        // example, /?token=x or /?probe=1 does not finish startup.
        if (MobileServiceKt.equalsNullSafe(activity.state, "page")
                && MobileServiceKt.equalsNullSafe(uri.getPath(), "/")
                && uri.getQueryParameter("probe") == null
                && uri.getQueryParameter("token") == null) {
            activity.state = "ready";
            // Cancels the startup timeout. Clearing history keeps Back from returning to the
            // loading pages.
            activity.handler.removeCallbacks(activity.timeoutRunnable);
            WebView webView = activity.webView;
            if (webView != null) webView.clearHistory();
            activity.statusView.setVisibility(View.GONE);
            activity.progressView.setVisibility(View.GONE);
        } else if (MobileServiceKt.equalsNullSafe(activity.state, "systemProbe")
                && MobileServiceKt.equalsNullSafe(uri.getQueryParameter("probe"), "1")
                && uri.getQueryParameter("token") == null) {
            // Reached for the probe page (probe=1, no token) while state is systemProbe; the
            // page's window.codaBrowserProbe is serialized to JSON and handed to
            // SystemProbeCallback.
            WebView webView = activity.webView;
            if (webView != null) {
                webView.evaluateJavascript("JSON.stringify(window.codaBrowserProbe)", new SystemProbeCallback(activity));
            }
        }
    }

    @Override
    public final void onReceivedError(
            WebView view, WebResourceRequest request, WebResourceError error) {
        // Subresource failures are ignored. A main-frame failure cancels the startup timeout
        // before posting its own report, so the timeout does not also report.
        if (request.isForMainFrame()) {
            String message = "Local page failed to load: " + error.getDescription();
            Handler handler = activity.handler;
            handler.removeCallbacks(activity.timeoutRunnable);
            handler.post(new StartupErrorReporter(activity, message, null, true));
        }
    }

    @Override
    public final void onReceivedHttpError(
            WebView view, WebResourceRequest request, WebResourceResponse response) {
        // Same handling as onReceivedError, applied to main-frame responses with an HTTP error
        // status.
        if (request.isForMainFrame()) {
            String message = "Local page returned HTTP " + response.getStatusCode() + ".";
            Handler handler = activity.handler;
            handler.removeCallbacks(activity.timeoutRunnable);
            handler.post(new StartupErrorReporter(activity, message, null, true));
        }
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(
            WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        boolean mainFrame = request.isForMainFrame();
        String scheme = uri != null ? uri.getScheme() : null;
        // Foreign pages are blocked; foreign subresources only over web-safe schemes.
        if (!activity.isAppUri(uri)
                && (mainFrame
                || !MobileServiceKt.equalsNullSafe(scheme, "http")
                && !MobileServiceKt.equalsNullSafe(scheme, "https")
                && !MobileServiceKt.equalsNullSafe(scheme, "data")
                && !MobileServiceKt.equalsNullSafe(scheme, "blob"))) {
            // The empty 403 response replaces the real one; returning null lets the WebView load
            // the request normally.
            return new WebResourceResponse(
                    "text/plain",
                    "UTF-8",
                    403,
                    "Forbidden",
                    null,
                    new ByteArrayInputStream(new byte[0]));
        }
        return null;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        boolean mainFrame = request.isForMainFrame();
        // A request without a URL is consumed and never loaded.
        if (uri == null) return true;
        if ((mainFrame && MobileServiceKt.equalsNullSafe(uri.getScheme(), "coda")
                && MobileServiceKt.equalsNullSafe(uri.getHost(), "restart"))) {
            // The restart is ignored when restarting is not allowed, the activity is finishing, or
            // a restart is already under way; returning true still blocks the navigation.
            if (!activity.canRestart() || activity.isFinishing() || activity.restarting) return true;
            activity.restarting = true;
            activity.targetUri = null;
            activity.resetWebView(false);
            activity.handler.removeCallbacks(activity.timeoutRunnable);
            activity.state = "restarting";
            // The UI shows the restarting state before the service is touched.
            activity.statusView.setVisibility(View.VISIBLE);
            activity.progressView.setVisibility(View.VISIBLE);
            ActivityHolder startCallback = new ActivityHolder(activity);
            ActivityHolder doneCallback = new ActivityHolder(activity);
            Context applicationContext = activity.getApplicationContext();
            TaggedValue previousProcess = new TaggedValue();
            LongBox previousGeneration = new LongBox();
            synchronized (mobileService.lock) {
                // A restart that is already pending on the service side drops this one, and the UI
                // stays in the restarting state it has just shown.
                if (mobileService.restartPending) {
                    return true;
                }
                mobileService.restartPending = true;
                // The old process and generation are captured under the lock together with
                // stopBun, and then passed to RestartTask.
                previousProcess.payload = mobileService.process;
                MobileServiceKt.stopBun();
                mobileService.failureMessage = null;
                previousGeneration.value = mobileService.generation;
            }
            mobileService service = mobileService.instance;
            if (service != null) {
                service.exitForeground();
            }
            // The restart work runs on its own thread, so this WebView callback does not block.
            new Thread(
                    new RestartTask(previousProcess, startCallback, previousGeneration, doneCallback, applicationContext),
                    "mobileRestart").start();
            return true;
        }
        if ((mainFrame && MobileServiceKt.equalsNullSafe(uri.getScheme(), "coda")
                && MobileServiceKt.equalsNullSafe(uri.getHost(), "exit"))) {
            // Finishing the activity consumes the navigation; the service is not stopped here.
            activity.finish();
            return true;
        }
        if ((mainFrame && MobileServiceKt.equalsNullSafe(uri.getScheme(), "coda")
                && MobileServiceKt.equalsNullSafe(uri.getHost(), "save"))) {
            String requestId = uri.getQueryParameter("requestId");
            String archiveUrl = uri.getQueryParameter("url");
            String fileName = uri.getQueryParameter("fileName");
            Uri archiveUri = archiveUrl != null ? Uri.parse(archiveUrl) : null;
            String currentUrl = activity.webView != null ? activity.webView.getUrl() : null;
            // Requests from a page outside the app, or without a requestId that matches
            // requestIdPattern, are dropped with no reply, because there is no valid id to answer.
            if (currentUrl == null
                    || !activity.isAppUri(Uri.parse(currentUrl))
                    || requestId == null
                    || !((Pattern) mobileActivity.requestIdPattern.payload).matcher(requestId).matches()) {
                return true;
            }
            String path = archiveUri != null ? archiveUri.getEncodedPath() : null;
            // The archive URL must be an app URL with no query or fragment and a path matching
            // exportPathPattern. The file name must be non-blank, at most 255 characters, and
            // contain no match of fileNamePattern. Any failure answers with an error result.
            if (!activity.isAppUri(archiveUri)
                    || (archiveUri != null ? archiveUri.getQuery() : null) != null
                    || (archiveUri != null ? archiveUri.getFragment() : null) != null
                    || path == null
                    || !((Pattern) mobileActivity.exportPathPattern.payload).matcher(path).matches()
                    || fileName == null
                    || TextUtilsKt.trim(fileName).toString().length() == 0
                    || fileName.length() > 255
                    || ((Pattern) mobileActivity.fileNamePattern.payload).matcher(fileName).find()) {
                activity.sendSaveResult(requestId, false, "无效的导出请求");
                return true;
            }
            // Only one save picker may be open at a time; a second request gets an error result.
            if (activity.pendingSaveUri != null || activity.pendingSaveRequest != null) {
                activity.finishSaveWithError(uri, null, "请先完成当前文件选择");
                return true;
            }
            // Set before the picker launches, and cleared again if no activity can handle the
            // intent.
            activity.pendingSaveUri = uri;
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE);
            // Suggests the Download folder on primary storage as the picker's starting location.
            Uri downloadUri = DocumentsContract.buildDocumentUri(
                    "com.android.externalstorage.documents",
                    "primary:Download");
            String rawMime;
            // The extension after the last dot, lowercased, picks the MIME type; for example,
            // report.ZIP gives zip. A name without a dot yields an empty extension, and an unknown
            // extension falls back to application/octet-stream.
            if (TextUtilsKt.indexOf(fileName, ".", 2) >= 0) {
                int dotIndex = fileName.lastIndexOf('.');
                String extension = dotIndex == -1
                        ? fileName
                        : fileName.substring(dotIndex + 1);
                rawMime = extension.toLowerCase(Locale.ROOT);
            } else {
                rawMime = "";
            }
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(rawMime);
            String mime = mimeType != null ? mimeType : "application/octet-stream";
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, downloadUri);
            intent.setType(mime);
            intent.putExtra(Intent.EXTRA_TITLE, fileName);
            try {
                // Request code 2 identifies this picker's result when it returns to the activity.
                activity.startActivityForResult(intent, 2);
            } catch (ActivityNotFoundException e) {
                activity.pendingSaveUri = null;
                activity.finishSaveWithError(uri, null, "未找到系统文件保存器");
            }
            return true;
        }
        if (mainFrame
                && MobileServiceKt.equalsNullSafe(uri.getScheme(), "coda")
                && MobileServiceKt.equalsNullSafe(uri.getHost(), "systemBars")) {
            // dark=1 passes true; any other value, or no dark parameter, passes false.
            activity.setSystemBars(MobileServiceKt.equalsNullSafe(uri.getQueryParameter("dark"), "1"));
            return true;
        }
        if (!activity.isAppUri(uri)) {
            // Outside the app, only http and https are allowed; any other scheme is consumed and
            // never loaded.
            if (!MobileServiceKt.equalsNullSafe(uri.getScheme(), "https")
                    && !MobileServiceKt.equalsNullSafe(uri.getScheme(), "http")) {
                return true;
            }
            String host = uri.getHost();
            if (mainFrame) {
                // A main-frame navigation to this host is consumed without opening anything.
                if (MobileServiceKt.equalsNullSafe(host, "challenges.cloudflare.com")) return true;
                try {
                    // Other main-frame web links leave the WebView for an external viewer, and a
                    // toast appears when none is installed.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException ignored) {
                    Toast.makeText(
                            activity,
                            "No browser is available to open this link.",
                            Toast.LENGTH_LONG).show();
                }
                return true;
            }
        }
        // App URLs and http(s) subframe loads continue inside the WebView.
        return false;
    }
}
