/*
 * Runs the app under Robolectric from a plain main. main hands the one JUnit test to JUnitCore,
 * which honours @RunWith and so gives the test Robolectric's sandbox. The test points the
 * application's native library folder at a linked Bun, launches the manifest's launcher activity
 * and then polls. Robolectric does not run started services by itself, so startServices takes each
 * queued start intent from the application shadow and replays create and onStartCommand on the
 * shared static controller. runUntil repeats that between main-looper idles.
 */
package com.telsara.mobile.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.telsara.mobile.mobileActivity;
import com.telsara.mobile.mobileService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import unnamed.MobileServiceKt;

/**
 * The start: runs the app as Android would, with Robolectric as its host. It gives the app the npm
 * Bun as nativeLibraryDir (the stand-in payload is in the resource APK's assets), launches the
 * manifest's launcher activity, creates and starts mobileService for each intent the app sends,
 * and idles the main looper until the page is ready or the error screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
  /**
   * The one controller for mobileService. It stays null until the first start intent, and is reset
   * after the service stops itself so that the next intent builds a fresh instance.
   */
  public static ServiceController<mobileService> service;

  public static void main(String[] args) {
    Result result = new JUnitCore().run(AppHost.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    // The exit status is 0 only when the test passed, so a calling script can tell the outcome
    // from the status alone.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() throws Exception {
    ActivityController<?> controller = launch(nativeLibraryDir());
    mobileActivity activity = (mobileActivity) controller.get();
    // Waits up to 90 seconds for either the ready page or the error state; running out of time
    // throws AssertionError and fails the run.
    runUntil(() -> activity.isWebReady() || "error".equals(activity.state), 90000);
    System.out.println("state: " + activity.state);
    if (activity.statusView.getVisibility() == View.VISIBLE) {
      System.out.println("screen: " + activity.statusView.getText());
    }
    System.out.println("page: " + (activity.webView == null ? null : activity.webView.getUrl()));
    // The activity is destroyed first, so its onDestroy detaches the session before Bun is
    // stopped; stopBun is called while holding mobileService.lock.
    controller.pause().stop().destroy();
    synchronized (mobileService.lock) {
      MobileServiceKt.stopBun();
    }
  }

  /** A folder holding this machine's npm Bun as libbun.so, as the APK's native libraries would. */
  public static File nativeLibraryDir() throws IOException {
    File folder = new File("target/native").getAbsoluteFile();
    File bun = new File(folder, "libbun.so");
    // An existing libbun.so is reused, so the link is only made on the first run.
    if (bun.exists()) return folder;
    // listFiles returns null when node_modules/@oven is missing. Only the first bun-linux-* entry
    // found is linked, and listing order is not defined.
    File[] builds = new File("node_modules/@oven").listFiles((dir, name) -> name.startsWith("bun-linux-"));
    if (builds == null || builds.length == 0) throw new IOException("Bun is not installed: run npm install");
    Files.createDirectories(folder.toPath());
    // This is a symbolic link rather than a copy, so the folder follows the installed binary;
    // createSymbolicLink throws if the link cannot be made.
    Files.createSymbolicLink(bun.toPath(), new File(builds[0], "bin/bun").getAbsoluteFile().toPath());
    return folder;
  }

  /** Launches the launcher activity that the manifest names, with nativeLibraryDir as given. */
  public static ActivityController<?> launch(File nativeLibraryDir) throws ClassNotFoundException {
    Application app = RuntimeEnvironment.getApplication();
    // Set before setup, so the activity's onCreate and anything it starts already see this folder.
    app.getApplicationInfo().nativeLibraryDir = nativeLibraryDir.getAbsolutePath();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    ActivityController<?> controller = Robolectric.buildActivity(
      Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch);
    // setup runs create, start, postCreate, resume and visible. The start intents sent during
    // those steps are then delivered by startServices.
    controller.setup();
    startServices();
    return controller;
  }

  /** Does the system's part for the services: create on first start, onStartCommand, onDestroy after stopSelf. */
  public static void startServices() {
    // A service that called stopSelf is destroyed here, as the system would do, so that the next
    // start intent creates a new instance.
    if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
      service.destroy();
      service = null;
    }
    Intent intent;
    // Drains every queued start intent. They all go to one instance, which is created only for the
    // first, and each intent is passed with startId 1.
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      if (service == null) service = Robolectric.buildService(mobileService.class, intent).create();
      service.withIntent(intent).startCommand(0, 1);
    }
  }

  /** Runs the main looper and the services until done holds; fails after timeoutMillis. */
  public static void runUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMillis;
    while (true) {
      startServices();
      // Services are started before idling, so whatever they post to the main looper runs in the
      // same pass.
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      Thread.sleep(20);
    }
  }
}
