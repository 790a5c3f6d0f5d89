/*
 * Tests the service side end to end against a real Bun binary from the native library directory.
 * Each test launches the app through AppHarness, then either waits on mobileService's static
 * fields and the activity's state, or moves the main looper's clock forward. prepareApp is also
 * called directly with LaunchToken values made from mobileService.generation, to show that a stale
 * generation is refused. The server scripts that the tests install, and the /tasks endpoint,
 * control what Bun does, and the tests read Bun's output back from the status screen and
 * ShadowLog.
 */
package com.telsara.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.telsara.mobile.host.AppHost;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import unnamed.LaunchToken;
import unnamed.MobileServiceKt;

/** The service side: Bun's launch, its failures, restart, background tasks and lifecycle lines. */
public class ServiceJobsTest extends AppHarness {

  @Test
  public void startLaunchesBunAndShowsItsPageOnceProbed() throws Exception {
    launchReady();
    assertTrue(new File(activity.getFilesDir(), "app/server.js").isFile());
    // Once ready, the page is loaded from the address the service published, at its root path, and
    // both status and progress views are hidden.
    assertEquals(mobileService.serverUri, activity.targetUri);
    assertEquals(server("/"), activity.webView.getUrl());
    assertEquals(View.GONE, activity.statusView.getVisibility());
    assertEquals(View.GONE, activity.progressView.getVisibility());
  }

  @Test
  public void prepareAppInstallsEachRevisionOnceAndNeverLeavesAppMissing() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    File app = new File(context.getFilesDir(), "app");
    File uploads = new File(context.getCacheDir(), "browserUploads");
    uploads.mkdirs();
    installServer("old");
    Files.writeString(new File(app, "revision.txt").toPath(), "old");
    // A stale launch stops before the swap, so the installed app stays.
    LaunchToken stale = new LaunchToken(mobileService.generation - 1);
    // generation - 1 is always older than the current generation, so prepareApp refuses it with an
    // IOException.
    assertThrows(IOException.class, () -> MobileServiceKt.prepareApp(context, stale));
    assertEquals("old", Files.readString(new File(app, "server.js").toPath()));
    LaunchToken token = new LaunchToken(mobileService.generation);
    assertEquals(app, MobileServiceKt.prepareApp(context, token));
    // A fresh install also deletes the browserUploads cache directory.
    assertFalse(uploads.exists());
    String payload = new String(context.getAssets().open("payload/server.js").readAllBytes());
    // The installed server.js must match the bundled payload byte for byte, which replaces the
    // "old" script.
    assertEquals(payload, Files.readString(new File(app, "server.js").toPath()));
    // The same revision with server.js is kept as it is.
    Files.writeString(new File(app, "server.js").toPath(), "kept");
    MobileServiceKt.prepareApp(context, token);
    assertEquals("kept", Files.readString(new File(app, "server.js").toPath()));
    // A swap interrupted after app was moved aside is rolled back.
    File previous = new File(context.getFilesDir(), "appPrevious");
    // Moving app aside to appPrevious recreates the state left by a swap that stopped halfway.
    // prepareApp must move the previous copy back rather than install over it.
    Files.move(app.toPath(), previous.toPath());
    MobileServiceKt.prepareApp(context, token);
    assertEquals("kept", Files.readString(new File(app, "server.js").toPath()));
    assertFalse(previous.exists());
  }

  @Test
  public void missingBunShowsTheErrorScreen() throws Exception {
    // An empty temporary directory stands in for a native library directory that has no Bun in it.
    launch(Files.createTempDirectory("native").toFile());
    until(() -> "error".equals(activity.state));
    assertTrue(screen(), screen().contains("APK 中缺少可执行 Bun"));
  }

  @Test
  public void bunExitShowsItsCodeAndOutputWithItsEnvironment() throws Exception {
    installServer("const env = process.env;\n"
      + "console.log(`native=${env.CODA_MOBILE_NATIVE} data=${env.CODA_MOBILE_DATA_DIR} path=${env.PATH}`);\n"
      + "throw new Error('boom');\n");
    launch(AppHost.nativeLibraryDir());
    until(() -> "error".equals(activity.state));
    String screen = screen();
    assertTrue(screen, screen.contains("Bun 已退出，退出码：1"));
    // PATH must begin with the native library directory followed by ':', so the directory is
    // placed ahead of the inherited path. data= must point to files/data.
    assertTrue(screen, screen.contains("错误日志（长按可复制）\nnative=1 data="
      + new File(activity.getFilesDir(), "data") + " path=" + AppHost.nativeLibraryDir() + ":"));
    assertTrue(screen, screen.contains("error: boom"));
    assertFalse("source excerpts stay out of the report", screen.contains("| throw"));
  }

  @Test
  public void bunThatNeverGetsReadyTimesOutAfter60Seconds() throws Exception {
    // The interval keeps Bun running without ever serving a page, so the readiness probe never
    // succeeds.
    installServer("setInterval(() => {}, 1000);");
    launch(AppHost.nativeLibraryDir());
    until(() -> mobileService.process != null);
    Process bun = mobileService.process;
    // The timeout runs on the main looper's clock. After 59 seconds the state is still null, and
    // one more second triggers it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
    assertEquals(null, activity.state);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    until(() -> "error".equals(activity.state));
    assertTrue(screen(), screen().contains("Bun 启动超时（60 秒）"));
    // The timed-out process must exit within 5 seconds, which shows the timeout also ends Bun.
    assertTrue(bun.waitFor(5, java.util.concurrent.TimeUnit.SECONDS));
  }

  @Test
  public void restartLinkStartsANewBunAndDropsASecondRestart() throws Exception {
    launchReady();
    Uri first = activity.targetUri;
    Process old = mobileService.process;
    // Holding the lock keeps the restart thread from starting Bun in between.
    synchronized (mobileService.lock) {
      assertTrue(link("coda://restart", true));
      // The first restart switches the state to "restarting" at once, on the calling thread.
      assertEquals("restarting", activity.state);
      long generation = mobileService.generation;
      assertTrue(link("coda://restart", true));
      // A second restart while one is pending leaves generation unchanged, so the second one is
      // dropped.
      assertEquals(generation, mobileService.generation);
    }
    until(activity::isWebReady);
    // The new Bun is served at a different address, and the old process is no longer alive.
    assertNotEquals(first, activity.targetUri);
    assertFalse(old.isAlive());
    assertFalse(mobileService.restartPending);
  }

  @Test
  public void taskCountsHoldTheForegroundWhileAwayAndTaskRemovalResetsTheSession() throws Exception {
    launchReady();
    // /tasks sets the active task count to its count parameter and answers 204 with no body.
    assertEquals(204, call("POST", "/tasks?count=2"));
    until(() -> mobileService.activeCount == 2);
    controller.pause().stop();
    // With tasks active and the activity stopped, the service enters the foreground and posts a
    // notification.
    until(() -> AppHost.service.get().foregroundActive);
    assertNotNull(shadowOf(AppHost.service.get()).getLastForegroundNotification());
    call("POST", "/tasks?count=3");
    until(() -> shadowOf(activity).getLastRequestedPermission() != null);
    PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    // Raising the count while the app is away asks for POST_NOTIFICATIONS with request code 4.
    assertEquals(4, asked.requestCode);
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
    call("POST", "/tasks?count=4");
    until(() -> mobileService.activeCount == 4);
    // The same request object shows that raising the count to 4 did not ask again.
    assertSame("asked once", asked, shadowOf(activity).getLastRequestedPermission());
    call("POST", "/tasks?count=0");
    // A count of 0 takes the service out of the foreground.
    until(() -> !AppHost.service.get().foregroundActive);
    // A kept-alive session survives task removal.
    mobileService service = AppHost.service.get();
    service.onTaskRemoved(null);
    assertTrue(mobileService.attached);
    controller.start();
    service.onTaskRemoved(null);
    // Once the activity is started again, task removal detaches the session and clears it.
    assertFalse(mobileService.attached);
    assertEquals(null, mobileService.session);
    // The detach line carries revision 1, one more than the revision 0 of the attach line in the
    // last test.
    until(() -> logged("lifecycle {\"type\":\"lifecycle\",\"revision\":1,\"attached\":false}"));
    // Bun still runs, so the service stays until it is gone.
    assertFalse(shadowOf(service).isStoppedBySelf());
    synchronized (mobileService.lock) {
      MobileServiceKt.stopBun();
    }
    // With Bun stopped, stopServiceIfIdle finds nothing running and stops the service.
    MobileServiceKt.stopServiceIfIdle();
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void lifecycleLinesReachBunWhenTheActivityAttachesAndDetaches() throws Exception {
    launchReady();
    // Bun receives the attach and detach lines as JSON, which its output then logs. Both lines
    // carry revision 0 when the activity is destroyed normally.
    until(() -> logged("lifecycle {\"type\":\"lifecycle\",\"revision\":0,\"attached\":true}"));
    controller.pause().stop().destroy();
    until(() -> logged("lifecycle {\"type\":\"lifecycle\",\"revision\":0,\"attached\":false}"));
  }
}
