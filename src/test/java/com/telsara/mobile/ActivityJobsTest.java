/*
 * Exercises mobileActivity under Robolectric, using helpers from AppHarness such as launch,
 * launchReady, until, screen, link, client, server, call and installServer. Each test drives one
 * job as the system or the page would: feeding results into the shadow activity, calling the
 * WebView clients directly, or idling the main looper. The save tests write exports into the app's
 * files/data/exports folder and watch the last script evaluated on the WebView for the
 * coda:mobile-save event. Several tests start a real Bun from AppHost.nativeLibraryDir, so Bun
 * must be installed through npm.
 */
package com.telsara.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.WindowInsetsController;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.telsara.mobile.host.AppHost;
import com.telsara.mobile.host.HostWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import unnamed.HapticBridge;
import unnamed.SystemProbeCallback;

/** The activity's jobs: startup errors, the page's links, save, upload, media, back, haptics, background. */
public class ActivityJobsTest extends AppHarness {

  /**
   * Runs everything already queued on the main looper without advancing its clock.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void missingWebViewEndsOnTheErrorScreen() throws Exception {
    launch(AppHost.nativeLibraryDir());
    // Makes the activity behave as if no WebView could be created; the screen is then expected to
    // show the initialisation-failure text.
    activity.webView = null;
    until(() -> "error".equals(activity.state));
    assertTrue(screen(), screen().contains("系统 WebView 无法初始化"));
  }

  @Test
  public void failedProbesEndOnTheErrorScreen() throws Exception {
    launch(AppHost.nativeLibraryDir());
    // Sets the state as if the probe were still running when its answer arrives.
    activity.state = "systemProbe";
    new SystemProbeCallback(activity).onReceiveValue(
      JSONObject.quote("{\"supported\":false,\"reason\":\"no WebAssembly\"}"));
    assertTrue(screen(), screen().contains("系统 WebView 不支持 Coda Bot：no WebAssembly"));
    // startupFailed is reset so that the second failure is reported as well; "null" stands for a
    // probe that returned nothing.
    activity.startupFailed = false;
    activity.state = "systemProbe";
    new SystemProbeCallback(activity).onReceiveValue("null");
    assertTrue(screen(), screen().contains("系统 WebView 无法完成能力检测"));
  }

  @Test
  public void mainFrameErrorsEndOnTheErrorScreenOnce() throws Exception {
    launch(AppHost.nativeLibraryDir());
    WebResourceResponse failed = new WebResourceResponse("text/html", "UTF-8", 500, "Error", null, null);
    // A failing subresource (main-frame flag false) must leave the state untouched.
    client().onReceivedHttpError(activity.webView, new HostWebView.Request(Uri.parse("http://127.0.0.1/a.js"), false), failed);
    idle();
    assertNull("a subresource leaves the page alone", activity.state);
    client().onReceivedHttpError(activity.webView, new HostWebView.Request(Uri.parse("http://127.0.0.1/"), true), failed);
    idle();
    String report = screen();
    // The main-frame failure puts its status code into the report.
    assertTrue(report, report.contains("Local page returned HTTP 500."));
    assertFalse("no log part without a blank line", report.contains("错误日志"));
    // A second main-frame error, this time 502, must leave the first report unchanged.
    client().onReceivedHttpError(activity.webView, new HostWebView.Request(Uri.parse("http://127.0.0.1/"), true),
      new WebResourceResponse("text/html", "UTF-8", 502, "Error", null, null));
    idle();
    assertEquals(report, screen());
  }

  @Test
  public void pageThatNeverFinishesTimesOutOnce() throws Exception {
    // The installed server script only keeps its process alive with an interval timer.
    installServer("setInterval(() => {}, 1000);");
    launch(AppHost.nativeLibraryDir());
    until(() -> mobileService.process != null);
    // A load the WebView never finishes.
    mobileService.session.loadProbe(Uri.parse("about:blank"));
    // Advancing the main looper's clock by 30 seconds runs the delayed page timeout, whose report
    // names 30 seconds.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    String report = screen();
    assertTrue(report, report.contains("本地页面加载超时（30 秒）"));
    // The Bun startup timeout that follows adds no second report.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    // Waits until the Bun process is gone before checking that no new report replaced the first.
    until(() -> mobileService.process == null);
    idle();
    assertEquals(report, screen());
  }

  @Test
  public void exitAndSystemBarsLinks() throws Exception {
    launch(AppHost.nativeLibraryDir());
    WindowInsetsController bars = activity.getWindow().getInsetsController();
    int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
      | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
    assertTrue(link("coda://systemBars?dark=1", true));
    // dark=1 clears both light-bar bits, and dark=0 sets them again.
    assertEquals(0, bars.getSystemBarsAppearance() & light);
    assertTrue(link("coda://systemBars?dark=0", true));
    assertEquals(light, bars.getSystemBarsAppearance() & light);
    assertFalse(activity.isFinishing());
    // The exit link finishes the activity.
    assertTrue(link("coda://exit", true));
    assertTrue(activity.isFinishing());
  }

  /**
   * Encodes the export URL and the file name, so a name such as a/b.txt arrives intact for the
   * activity to reject.
   */
  private String saveLink(String requestId, String export, String fileName) {
    return "coda://save?requestId=" + requestId + "&url=" + Uri.encode(server("/exports/" + export))
      + "&fileName=" + Uri.encode(fileName);
  }

  /** The last save result the page was sent. */
  private String saved() {
    // Gives an empty string when the last script was not a save event, so until keeps polling.
    String script = shadowOf(activity.webView).getLastEvaluatedJavascript();
    return script != null && script.contains("coda:mobile-save") ? script : "";
  }

  private File export(String name) throws Exception {
    File exports = new File(activity.getFilesDir(), "data/exports");
    exports.mkdirs();
    // The content "archive <name>" is what the successful save expects to find in the picked
    // document.
    return Files.writeString(new File(exports, name).toPath(), "archive " + name).toFile();
  }

  @Test
  public void saveLinkWritesTheExportToThePickedDocumentAndDeletesIt() throws Exception {
    launchReady();
    File export = export("e1");
    assertTrue(link(saveLink("r1", "e1", "Backup.ZIP"), true));
    IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(2, picker.requestCode);
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
    assertEquals("application/zip", picker.intent.getType());
    assertEquals("Backup.ZIP", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
    Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ABackup.ZIP");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    // The shadow content resolver captures everything written to the picked document.
    shadowOf(activity.getContentResolver()).registerOutputStream(picked, written);
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
    // The export runs on its own thread, so the test polls until the r1 result arrives.
    until(() -> saved().contains("\"requestId\":\"r1\""));
    assertTrue(saved(), saved().contains("\"ok\":true"));
    assertEquals("archive e1", written.toString());
    // A successful save also deletes the export from disk.
    assertFalse(export.exists());
  }

  @Test
  public void failedSavesAnswerThePage() throws Exception {
    launchReady();
    File export = export("e2");
    assertTrue(link(saveLink("r2", "e2", "a.txt"), true));
    IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    // A second save while the first picker is still open is refused at once, with a message asking
    // to finish the current selection first.
    assertTrue(link(saveLink("r3", "e2", "b.txt"), true));
    until(() -> saved().contains("\"requestId\":\"r3\""));
    assertTrue(saved(), saved().contains("请先完成当前文件选择"));
    // A cancelled picker still deletes the export.
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
    until(() -> saved().contains("\"requestId\":\"r2\""));
    // The cancelled save reports ok false to the page.
    assertTrue(saved(), saved().contains("\"ok\":false"));
    assertFalse(export.exists());
    // The export is gone now, so the download fails.
    assertTrue(link(saveLink("r4", "e2", "a.txt"), true));
    picker = shadowOf(activity).getNextStartedActivityForResult();
    Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aa.txt");
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
    until(() -> saved().contains("\"requestId\":\"r4\""));
    // Downloading the deleted export returns HTTP 404, and that status reaches the page.
    assertTrue(saved(), saved().contains("读取导出文件失败（HTTP 404）"));
    // A slash in the file name makes the request invalid, and it is answered without opening any
    // picker.
    assertTrue(link(saveLink("r5", "e2", "a/b.txt"), true));
    until(() -> saved().contains("\"requestId\":\"r5\""));
    assertTrue(saved(), saved().contains("无效的导出请求"));
    // With activity checks on, starting an activity that nothing resolves throws, so no document
    // picker can open.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertTrue(link(saveLink("r6", "e2", "c.txt"), true));
    until(() -> saved().contains("\"requestId\":\"r6\""));
    // The missing picker is reported as no system file saver being found, and pendingSaveUri is
    // left null.
    assertTrue(saved(), saved().contains("未找到系统文件保存器"));
    assertNull(activity.pendingSaveUri);
  }

  private WebResourceResponse intercept(String url, boolean mainFrame) {
    // Calls the client's interception directly, using a HostWebView.Request built from the URL and
    // the main-frame flag.
    return client().shouldInterceptRequest(activity.webView, new HostWebView.Request(Uri.parse(url), mainFrame));
  }

  @Test
  public void linksOutOfTheAppOpenTheBrowserOrAreBlocked() throws Exception {
    launchReady();
    assertTrue(link("https://example.com/a", true));
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://example.com/a", browser.getDataString());
    // The challenge-host link and the mailto link are both consumed (true), yet neither starts an
    // activity.
    assertTrue(link("https://challenges.cloudflare.com/x", true));
    assertTrue(link("mailto:someone@example.com", true));
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertFalse("foreign frames load in place", link("https://example.com/frame", false));
    // The server's own URL returns false, so the WebView loads it in place.
    assertFalse(link(server("/next"), true));
    // With activity checks on, no browser resolves, so the link shows a toast instead.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertTrue(link("https://example.com/b", true));
    assertEquals("No browser is available to open this link.", ShadowToast.getTextOfLatestToast());
    // A foreign main-frame load and a non-http scheme are answered with 403. Foreign and server
    // subresources get null, which lets the WebView fetch them normally.
    assertEquals(403, intercept("https://example.com/", true).getStatusCode());
    assertEquals(403, intercept("ftp://example.com/x", false).getStatusCode());
    assertNull(intercept("https://example.com/x.js", false));
    assertNull(intercept(server("/x.js"), false));
  }

  /** The page's file input. */
  private static final class Chooser extends WebChromeClient.FileChooserParams {
    @Override
    public Intent createIntent() {
      return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
    }

    @Override
    public int getMode() {
      return MODE_OPEN;
    }

    @Override
    public String[] getAcceptTypes() {
      return new String[0];
    }

    @Override
    public boolean isCaptureEnabled() {
      return false;
    }

    @Override
    public CharSequence getTitle() {
      return null;
    }

    @Override
    public String getFilenameHint() {
      return null;
    }
  }

  @Test
  public void fileChooserAnswersThePageWithThePickedFiles() throws Exception {
    launch(AppHost.nativeLibraryDir());
    WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
    List<Object> first = new ArrayList<>();
    List<Object> second = new ArrayList<>();
    // Returning true means the activity took the callback and will answer it later.
    assertTrue(chrome.onShowFileChooser(activity.webView, first::add, new Chooser()));
    IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(1, picker.requestCode);
    assertTrue(chrome.onShowFileChooser(activity.webView, second::add, new Chooser()));
    assertEquals("a second chooser is answered at once", java.util.Collections.singletonList(null), second);
    Uri file = Uri.parse("content://media/external/file/1");
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
    // The picked file comes back as a one-element Uri array.
    assertArrayEquals(new Uri[] {file}, (Uri[]) first.get(0));
    List<Object> cancelled = new ArrayList<>();
    chrome.onShowFileChooser(activity.webView, cancelled::add, new Chooser());
    picker = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
    // A cancelled picker answers null.
    assertEquals(java.util.Collections.singletonList(null), cancelled);
  }

  /** A media request from the page. */
  private static final class Media extends PermissionRequest {
    /**
     * answer records whether grant or deny was called; null means neither was.
     */
    final Uri origin;
    final String resource;
    String answer;

    Media(Uri origin, String resource) {
      this.origin = origin;
      this.resource = resource;
    }

    @Override
    public Uri getOrigin() {
      return origin;
    }

    @Override
    public String[] getResources() {
      return new String[] {resource};
    }

    @Override
    public void grant(String[] resources) {
      answer = "granted";
    }

    @Override
    public void deny() {
      answer = "denied";
    }
  }

  /** Answers the system permission dialog, as the system hands its result back. */
  private void answerPermissionDialog(String permission, boolean grant) {
    // Granting first makes checkSelfPermission, which the activity reads, report granted.
    if (grant) shadowOf(activity.getApplication()).grantPermissions(permission);
    IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {permission})
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
        new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
  }

  @Test
  public void mediaRequestsNeedTheTrustedOriginAndTheUsersGrant() throws Exception {
    launchReady();
    WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
    Uri origin = Uri.parse(server("/"));
    Media foreign = new Media(Uri.parse("https://example.com/"), PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    chrome.onPermissionRequest(foreign);
    // A foreign origin is denied at once, without a system dialog.
    assertEquals("denied", foreign.answer);
    Media camera = new Media(origin, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    chrome.onPermissionRequest(camera);
    PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    // Camera capture asks for CAMERA under request code 3.
    assertEquals(3, asked.requestCode);
    assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
    answerPermissionDialog(Manifest.permission.CAMERA, true);
    // Granted because the live permission check passed and the origin matched again.
    assertEquals("granted", camera.answer);
    Media microphone = new Media(origin, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome.onPermissionRequest(microphone);
    answerPermissionDialog(Manifest.permission.RECORD_AUDIO, false);
    // A denied dialog denies the page's request.
    assertEquals("denied", microphone.answer);
    Media cancelled = new Media(origin, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome.onPermissionRequest(cancelled);
    // Cancelling clears the pending request, so the later grant reaches no one and the request is
    // never answered.
    chrome.onPermissionRequestCanceled(cancelled);
    assertNull(activity.pendingPermissionRequest);
    answerPermissionDialog(Manifest.permission.RECORD_AUDIO, true);
    assertNull(cancelled.answer);
  }

  @Test
  public void backAsksThePageThenHistoryThenCloses() throws Exception {
    launchReady();
    WebView view = activity.webView;
    // Defines the page hook that claims the back press.
    view.evaluateJavascript("window.codaMobileBack = function () { return true; }", null);
    activity.onBackPressed();
    idle();
    assertFalse(activity.isFinishing());
    assertEquals(0, shadowOf(view).getGoBackInvocations());
    // A back press the page handled performs the back haptic on the WebView and does not navigate
    // history.
    assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(view).lastHapticFeedbackPerformed());
    view.evaluateJavascript("window.codaMobileBack = undefined", null);
    // With the hook gone, the WebView's history is used next.
    shadowOf(view).setCanGoBack(true);
    activity.onBackPressed();
    idle();
    assertEquals(1, shadowOf(view).getGoBackInvocations());
    shadowOf(view).setCanGoBack(false);
    activity.onBackPressed();
    idle();
    // With neither the hook nor history, the activity finishes.
    assertTrue(activity.isFinishing());
  }

  @Test
  public void pageHapticsPerformTheFeedbackForTheirKind() throws Exception {
    launch(AppHost.nativeLibraryDir());
    // The bridge is read back under the name it was registered with.
    HapticBridge bridge = (HapticBridge) shadowOf(activity.webView).getJavascriptInterface("CodaMobile");
    bridge.haptic("heavy");
    idle();
    // "heavy" maps to LONG_PRESS, and any other kind such as "tap" maps to KEYBOARD_TAP.
    assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(activity.webView).lastHapticFeedbackPerformed());
    bridge.haptic("tap");
    idle();
    assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, shadowOf(activity.webView).lastHapticFeedbackPerformed());
  }

  @Test
  public void leavingWithTasksKeepsTheSessionInTheForegroundUntilTheAppReturns() throws Exception {
    launchReady();
    // Asks the server to report one running task, which the service then sees as activeCount 1.
    call("POST", "/tasks?count=1");
    until(() -> mobileService.activeCount == 1);
    // Stopping with a task running makes onStop set keepAlive and start the service, which then
    // enters the foreground.
    controller.pause().stop();
    until(() -> AppHost.service.get().foregroundActive);
    // Starting again clears keepAlive and calls exitForeground, ending the foreground state.
    controller.start();
    assertFalse(mobileService.keepAlive);
    assertFalse(AppHost.service.get().foregroundActive);
    assertTrue(shadowOf(AppHost.service.get()).isForegroundStopped());
    // Destroying detaches this activity's session and clears attached.
    controller.resume().pause().stop().destroy();
    assertNull(mobileService.session);
    assertFalse(mobileService.attached);
  }
}
