/*
 * Base for Robolectric tests that start the activity through AppHost and then drive it from
 * outside. launch and launchReady store the controller and activity in fields that every helper
 * reads, so the helpers work only after a launch. closeApp clears the static state of
 * mobileService, mobileActivity and AppHost after each test, because that state lives for the
 * whole test process and would otherwise carry one test's Bun process and flags into the next.
 */
package com.telsara.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import com.telsara.mobile.host.AppHost;
import com.telsara.mobile.host.HostWebView;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import unnamed.MobileServiceKt;

/** Launches the app through the host, as the start does, and resets the process-wide state after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
  protected ActivityController<?> controller;
  protected mobileActivity activity;

  @After
  public void closeApp() {
    // The controller is destroyed only if the test has not already done so, since some tests
    // destroy the activity themselves.
    if (activity != null && !activity.isDestroyed()) controller.destroy();
    // The reset is done under mobileService.lock, the same lock the tests hold around stopBun.
    // This keeps a service thread from seeing the fields half cleared.
    synchronized (mobileService.lock) {
      MobileServiceKt.stopBun();
      mobileService.instance = null;
      mobileService.session = null;
      mobileService.attached = false;
      mobileService.preparing = false;
      mobileService.keepAlive = false;
      mobileService.failureMessage = null;
      mobileService.restartPending = false;
      mobileService.revision = 0;
    }
    // This static flag would otherwise block the next test's notification permission prompt,
    // because the prompt is only asked once.
    mobileActivity.notificationPermissionRequested = false;
    AppHost.service = null;
  }

  protected mobileActivity launch(File nativeLibraryDir) throws Exception {
    controller = AppHost.launch(nativeLibraryDir);
    activity = (mobileActivity) controller.get();
    return activity;
  }

  protected mobileActivity launchReady() throws Exception {
    launch(AppHost.nativeLibraryDir());
    // Returns only once the page reports ready. The wait is capped by the 30-second limit in
    // until.
    until(activity::isWebReady);
    return activity;
  }

  protected static void until(BooleanSupplier done) throws InterruptedException {
    // Polls done through AppHost.runUntil, with a limit of 30000 milliseconds.
    AppHost.runUntil(done, 30000);
  }

  /** Installs server.js under the payload's own revision, so that prepareApp keeps it. */
  protected static void installServer(String script) throws IOException {
    File app = new File(RuntimeEnvironment.getApplication().getFilesDir(), "app");
    app.mkdirs();
    // revision.txt is copied before server.js is written, so a check that compares revisions finds
    // them equal.
    Files.write(new File(app, "revision.txt").toPath(),
      RuntimeEnvironment.getApplication().getAssets().open("payload/revision.txt").readAllBytes());
    Files.writeString(new File(app, "server.js").toPath(), script);
  }

  protected String screen() {
    return activity.statusView.getText().toString();
  }

  protected WebViewClient client() {
    return shadowOf(activity.webView).getWebViewClient();
  }

  protected boolean link(String url, boolean mainFrame) {
    // The link is passed as a HostWebView.Request, which always reports a GET with no gesture or
    // redirect. The return value is the client's decision to take over the navigation.
    return client().shouldOverrideUrlLoading(activity.webView, new HostWebView.Request(Uri.parse(url), mainFrame));
  }

  /** The server's own address for path, as the page would link it. */
  protected String server(String path) {
    // Only the scheme and authority of targetUri are kept, and its query is dropped. A query
    // written into path, as in "/tasks?count=2", is kept because encodedPath takes the text as it
    // is.
    return activity.targetUri.buildUpon().encodedPath(path).clearQuery().build().toString();
  }

  /** Calls the stub server with the page's cookie. */
  protected int call(String method, String path) throws IOException {
    String url = server(path);
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod(method);
    // The cookie comes from the CookieManager that HostWebView fills while loading pages, so the
    // request is made as the loaded page's session.
    connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
    // getResponseCode sends the request. An error status is returned as a number, not thrown.
    return connection.getResponseCode();
  }

  protected static boolean logged(String text) {
    // Searches every message ShadowLog has gathered in this test so far, so a line logged before
    // the call also counts.
    return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
  }
}
