/*
 * Hosts the app's page in a WebView inside a FrameLayout, with a status text and a progress bar
 * over it until the page is ready. onCreate registers a ProbeController as mobileService.session
 * under mobileService.lock. It then either probes a server URL that is already known, shows a
 * failure that was already recorded, or waits for Bun's ready line to call loadProbe;
 * onProbeResult then loads targetUri. The same lock guards keepAlive, attached and session, which
 * onStart, onStop and onDestroy update so the service knows whether to stay in the foreground.
 * Saves, file choosers and media permissions keep their in-flight state in the pending fields
 * until the matching result callback clears them.
 */
package com.telsara.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.util.HashMap;

import org.json.JSONObject;

import unnamed.BackInvokeCallback;
import unnamed.ExportFileTask;
import unnamed.HapticBridge;
import unnamed.MainWebViewClient;
import unnamed.MobileChromeClient;
import unnamed.MobileServiceKt;
import unnamed.MobileTask;
import unnamed.ProbeController;
import unnamed.StartupErrorReporter;
import unnamed.TaggedValue;
import unnamed.ValueCallbackAdapter;

/**
 * Shows the local Bun server's page. The loading views stay up while Bun starts, the page's
 * capabilities are probed and the page loads; startup failures end on the error report instead.
 */
public final class mobileActivity extends Activity {
  /**
   * Accepts 1 to 64 letters, digits, underscores or dashes, so "r1" matches while "a/b" and an
   * empty id do not.
   */
  public static final TaggedValue requestIdPattern = new TaggedValue("^[A-Za-z0-9_-]{1,64}$");

  /**
   * Accepts /exports/ followed by at least one such character and no further slash, so /exports/e1
   * matches and /exports/a/b does not.
   */
  public static final TaggedValue exportPathPattern = new TaggedValue("^/exports/[A-Za-z0-9_-]+$");

  // Finds a character that file names may not hold.
  public static final TaggedValue fileNamePattern = new TaggedValue("[\\\\/:*?\"<>|\\p{Cntrl}]");

  // The notification permission is asked at most once per process.
  public static boolean notificationPermissionRequested;

  /**
   * Bound to the main looper, so runnables posted from the Bun reader or the export thread run on
   * the UI thread.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());

  // The startup timeout: the probe and the page must finish within it.
  public final Runnable timeoutRunnable =
    () -> showStartupError("本地页面加载超时（30 秒）。请通过 Logcat 查看 CODAMobile 日志。", null);

  // Null when the system WebView could not be created; webViewError then says why.
  public WebView webView;

  /**
   * Starts empty and gets a message when WebView creation fails or the probe rejects the WebView.
   */
  public String webViewError = "";

  public TextView statusView;

  public View progressView;

  // "systemProbe", "page", "ready", "restarting" or "error"; null while Bun starts.
  public String state;

  // The server URL that Bun reported.
  public Uri targetUri;

  public boolean startupFailed;

  // Set once the activity is closing down.
  public boolean stopped;

  /**
   * Cleared on the main thread by RestartTask once the new Bun launch has been requested.
   */
  public boolean restarting;

  // The save link while its picker is open.
  public Uri pendingSaveUri;

  // The requestId of the export in flight.
  public String pendingSaveRequest;

  /**
   * The page's chooser callback while the picker for request code 1 is open.
   */
  public ValueCallback fileChooserCallback;

  public ValueCallback pendingFileCallback;

  /**
   * This field and the next three describe one media request that is waiting for the system
   * dialog; finishPermissionRequest clears all four together.
   */
  public PermissionRequest pendingPermissionRequest;

  public Uri pendingPermissionOrigin;

  public ValueCallbackAdapter pendingPermissionCallback;

  public String[] pendingPermissions;

  /**
   * True while the request-code-3 permission dialog is open; onRequestPermissionsResult clears it
   * first.
   */
  public boolean permissionRequestInFlight;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FrameLayout root = new FrameLayout(this);
    try {
      WebView view = new WebView(this);
      WebSettings settings = view.getSettings();
      // JavaScript is needed for the evaluateJavascript calls such as the back check, and DOM
      // storage gives the page localStorage.
      settings.setJavaScriptEnabled(true);
      settings.setDomStorageEnabled(true);
      view.setWebViewClient(new MainWebViewClient(this));
      view.setWebChromeClient(new MobileChromeClient(this));
      // Exposed to the page as window.CodaMobile. It is added before any load, since an injected
      // object only appears in pages loaded after it.
      view.addJavascriptInterface(new HapticBridge(this), "CodaMobile");
      root.addView(view);
      // Assigned only after the view is fully configured and added, so a throw anywhere above
      // leaves webView null.
      webView = view;
    } catch (RuntimeException error) {
      // A missing or updating system WebView throws here; the error shows once Bun is ready.
      webViewError = "系统 WebView 无法初始化：" + error.getMessage();
      Log.e("CODAMobile", webViewError, error);
    }
    // Follows the system night mode. Dark gives light grey text on a near-black background; light
    // gives dark slate text on white.
    boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
      == Configuration.UI_MODE_NIGHT_YES;
    statusView = new TextView(this);
    statusView.setText("正在启动 Coda Bot…");
    statusView.setGravity(Gravity.CENTER);
    statusView.setTextColor(dark ? Color.rgb(228, 228, 231) : Color.rgb(30, 41, 59));
    root.addView(statusView);
    progressView = new ProgressBar(this);
    root.addView(progressView, new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    setContentView(root);
    applyTheme(dark);
    // The back-callback dispatcher exists from API 33. Older versions reach handleBack through
    // onBackPressed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
        OnBackInvokedDispatcher.PRIORITY_DEFAULT, new BackInvokeCallback(this));
    }
    ProbeController controller = new ProbeController(this);
    Uri known;
    String error;
    // The session is registered and serverUri and failureMessage are read in one locked block. A
    // ready line that arrives after this block therefore finds the session and posts loadProbe
    // itself, so the URL cannot fall between the two.
    synchronized (mobileService.lock) {
      mobileService.session = controller;
      mobileService.attached = true;
      MobileServiceKt.sendLifecycleState();
      known = mobileService.serverUri;
      error = mobileService.failureMessage;
    }
    MobileServiceKt.startServiceSafely(this);
    // With a known URL there is no wait for Bun. A recorded failure goes straight to the error
    // screen. With neither, the activity waits for the ready line.
    if (known != null) {
      controller.loadProbe(known);
    } else if (error != null) {
      showStartupError(error, null);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    synchronized (mobileService.lock) {
      // Visible again, so the service no longer has to keep the session alive, and it leaves the
      // foreground.
      mobileService.keepAlive = false;
    }
    mobileService service = mobileService.instance;
    if (service != null) {
      service.exitForeground();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Background tasks keep the session alive in the foreground service while the app is away.
    boolean keep;
    synchronized (mobileService.lock) {
      // isFinishing rules out a user closing the app. For example, activeCount 1 while the app is
      // merely backgrounded gives keep true.
      keep = mobileService.activeCount > 0 && !isFinishing();
      mobileService.keepAlive = keep;
    }
    if (keep) {
      // The service is started again so that it can act on keepAlive while the activity is away;
      // the test for leaving with tasks shows it then enters the foreground.
      MobileServiceKt.startServiceSafely(this);
    }
  }

  @Override
  protected void onDestroy() {
    stopped = true;
    // Removing the timeout first stops it from opening an error report on a destroyed activity.
    handler.removeCallbacks(timeoutRunnable);
    synchronized (mobileService.lock) {
      // A newer activity may already have attached; only this one's session is detached.
      if (mobileService.session != null && mobileService.session.activity == this) {
        mobileService.session = null;
        mobileService.attached = false;
        MobileServiceKt.sendLifecycleState();
      }
    }
    // Called after the detach, so the service sees no attached session when it decides whether it
    // is idle.
    MobileServiceKt.stopServiceIfIdle();
    // Passing true also nulls webView, so any later callback finds no view.
    resetWebView(true);
    super.onDestroy();
  }

  public void onProbeResult(JSONObject result) {
    // A missing or false supported flag counts as unsupported, and a missing reason falls back to
    // a fixed text.
    if (!result.optBoolean("supported")) {
      webViewError = "系统 WebView 不支持 Coda Bot：" + result.optString("reason", "能力检测未通过");
      showStartupError(webViewError, null);
      return;
    }
    state = "page";
    // Needs both webView and targetUri to be set. State "page" marks that the probe passed and the
    // real page is now loading.
    webView.loadUrl(targetUri.toString());
  }

  public boolean isWebReady() {
    return "ready".equals(state);
  }

  public void showStartupError(String message, Exception error) {
    // Cancelling the timeout keeps a single failure from producing a second report later.
    handler.removeCallbacks(timeoutRunnable);
    new StartupErrorReporter(this, message, error, true).run();
  }

  /**
   * Same scheme, host and port as the server URL.
   */
  public boolean isAppUri(Uri uri) {
    Uri server = targetUri;
    return uri != null && server != null
      && MobileServiceKt.equalsNullSafe(uri.getScheme(), server.getScheme())
      && MobileServiceKt.equalsNullSafe(uri.getHost(), server.getHost())
      && uri.getPort() == server.getPort();
  }

  public boolean isTrustedOrigin(Uri origin) {
    // Media origins use the same scheme, host and port comparison, so a null origin gives false.
    return isAppUri(origin);
  }

  public boolean canRequestMedia() {
    return isWebReady() && !isFinishing();
  }

  public boolean canRestart() {
    return isWebReady();
  }

  /**
   * Blanks the WebView; with destroy it is also removed and destroyed.
   */
  public void resetWebView(boolean destroy) {
    WebView view = webView;
    // Nothing to do when the WebView never came up or has already been destroyed.
    if (view == null) return;
    view.stopLoading();
    // Blanking the page stops its scripts and timers, and clearHistory empties the back list.
    view.loadUrl("about:blank");
    view.clearHistory();
    if (destroy) {
      webView = null;
      ((ViewGroup) view.getParent()).removeView(view);
      view.destroy();
    }
  }

  public void applyTheme(boolean dark) {
    int background = dark ? Color.rgb(24, 24, 27) : Color.WHITE;
    getWindow().getDecorView().setBackgroundColor(background);
    if (webView != null) {
      webView.setBackgroundColor(background);
    }
    setSystemBars(dark);
  }

  /**
   * A dark page gets light bar icons, any other page dark ones.
   */
  public void setSystemBars(boolean dark) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
      // The mask limits the change to the two light-bar bits. Dark sets them to 0, giving light
      // icons; light sets both.
      getWindow().getInsetsController().setSystemBarsAppearance(dark ? 0 : light, light);
    } else {
      View decor = getWindow().getDecorView();
      int light = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
      int flags = decor.getSystemUiVisibility();
      // Below API 30, only the two light flags in the decor's existing visibility bits are edited,
      // and every other flag is kept.
      decor.setSystemUiVisibility(dark ? flags & ~light : flags | light);
    }
  }

  /**
   * Each span covers exactly the appended text, from the old length to the new one. Appending "ab"
   * to "xyz" spans 3 to 5, and EXCLUSIVE_EXCLUSIVE keeps later appends outside it.
   */
  public static void appendStyled(SpannableStringBuilder builder, String text, Object... spans) {
    int start = builder.length();
    builder.append(text);
    for (Object span : spans) {
      builder.setSpan(span, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
  }

  /**
   * Tells the page how a save ended, as a coda:mobile-save event.
   */
  public void sendSaveResult(String requestId, boolean ok, String message) {
    HashMap<String, Object> detail = new HashMap<>();
    detail.put("requestId", requestId);
    detail.put("ok", ok);
    detail.put("message", message);
    // Always posted, so even a call made on the UI thread is delivered after the work in progress.
    handler.post(new MobileTask(this, detail, (byte) 0));
  }

  public void finishSaveWithError(Uri saveLink, Exception error, String message) {
    Log.w("CODAMobile", message, error);
    String requestId = saveLink.getQueryParameter("requestId");
    // A save link with no requestId cannot be matched by the page, so only the log records the
    // failure.
    if (requestId != null) {
      sendSaveResult(requestId, false, message);
    }
  }

  // Called on the export thread.
  public void onExportResult(String requestId, boolean ok, String message) {
    // pendingSaveRequest is cleared on the main thread, where the activity's other state is
    // touched, before the page hears the result.
    handler.post(() -> {
      pendingSaveRequest = null;
      sendSaveResult(requestId, ok, message);
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 1 is the page's file chooser and 2 is the save picker; 3 is handled in
    // onRequestPermissionsResult.
    if (requestCode == 1) {
      ValueCallback callback = fileChooserCallback;
      // Cleared before answering, so no second result can reach the same callback. A cancelled
      // pick makes parseResult give null, and the page receives that null.
      fileChooserCallback = null;
      if (callback != null) {
        callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
      }
    } else if (requestCode == 2) {
      Uri saveLink = pendingSaveUri;
      pendingSaveUri = null;
      if (saveLink == null) return;
      // A cancelled picker gives no target; the export is still deleted on the server.
      Uri picked = resultCode == RESULT_OK && data != null ? data.getData() : null;
      String archiveUrl = saveLink.getQueryParameter("url");
      // Recorded before the thread starts; onExportResult clears it when the export ends.
      pendingSaveRequest = saveLink.getQueryParameter("requestId");
      // The export runs off the main thread and sends the WebView's cookies for the archive URL.
      // Its first argument is the message for a save or a cancelled save, chosen by whether a
      // target was picked.
      new Thread(new ExportFileTask(picked != null ? "已保存" : "已取消保存", picked, archiveUrl,
        CookieManager.getInstance().getCookie(archiveUrl), saveLink, this), "mobileExport").start();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only request code 3, the media permission request, is handled here.
    if (requestCode != 3) return;
    permissionRequestInFlight = false;
    // Reads the live grant state rather than grantResults. No pending list counts as denied, and
    // every listed permission has to be granted.
    boolean granted = pendingPermissions != null;
    if (granted) {
      for (String permission : pendingPermissions) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) granted = false;
      }
    }
    finishPermissionRequest(granted);
  }

  /**
   * Answers the pending media request. The origin is checked again, since the page may have
   * changed while the system dialog was open.
   */
  public void finishPermissionRequest(boolean granted) {
    ValueCallbackAdapter callback = pendingPermissionCallback;
    Uri origin = pendingPermissionOrigin;
    pendingPermissionRequest = null;
    pendingPermissionOrigin = null;
    pendingPermissionCallback = null;
    pendingPermissions = null;
    if (callback != null) {
      callback.onReceiveValue(granted && isTrustedOrigin(origin));
    }
  }

  /**
   * The ready page is asked first; see ValueCallbackAdapter kind 0 for what follows.
   */
  public void handleBack() {
    WebView view = webView;
    // Without a ready page, back finishes the activity at once.
    if (view != null && isWebReady()) {
      // The expression gives true only when the page defines codaMobileBack and it returns exactly
      // true; an absent hook or any other value gives false.
      view.evaluateJavascript(
        "typeof window.codaMobileBack === 'function' && window.codaMobileBack() === true",
        new ValueCallbackAdapter(this, view, (byte) 0));
      return;
    }
    finish();
  }

  @Override
  public void onBackPressed() {
    handleBack();
  }

  /**
   * The haptic feedback for kind.
   */
  public void performHaptic(String kind) {
    int feedback;
    // Any kind other than heavy or back, null included, gets the tap feedback, so "tap" gives
    // KEYBOARD_TAP.
    if ("heavy".equals(kind)) {
      feedback = HapticFeedbackConstants.LONG_PRESS;
    } else if ("back".equals(kind)) {
      feedback = HapticFeedbackConstants.VIRTUAL_KEY;
    } else {
      feedback = HapticFeedbackConstants.KEYBOARD_TAP;
    }
    // Falls back to statusView when there is no WebView, so haptics also work on the error screen.
    View target = webView != null ? webView : statusView;
    target.performHapticFeedback(feedback);
  }
}
