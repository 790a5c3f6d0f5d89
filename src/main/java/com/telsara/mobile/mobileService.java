package com.telsara.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import unnamed.MobileServiceKt;
import unnamed.ProbeController;
import unnamed.TaggedValue;
import unnamed.ServiceStopTask;
import unnamed.ForegroundServiceCompat;

public final class mobileService extends Service {
  public static final int PROGRESS = 1;

  public static mobileService instance;

  public static final Object lock = new Object();

  // Guarded by lock.
  public static ProbeController session;

  // Guarded by lock.
  public static boolean attached;

  // Guarded by lock.
  public static int activeCount;

  // Guarded by lock.
  public static boolean preparing;

  // Guarded by lock.
  public static boolean starting;

  // Guarded by lock. While set, removing the task does not reset the session.
  public static boolean keepAlive;

  // Guarded by lock.
  public static Process process;

  // Guarded by lock.
  public static Uri serverUri;

  // Guarded by lock.
  public static String failureMessage;

  // Guarded by lock. Set while a restart waits for the old Bun to end; later restarts are dropped.
  public static boolean restartPending;

  // Guarded by lock.
  public static boolean exitRequested;

  // Bumped whenever the task is removed and the session is reset.
  public static long revision;

  public static final TaggedValue linePattern = new TaggedValue("^\\s*\\d+\\s*\\|.*");

  public static final ServiceStopTask startupTimeout = new ServiceStopTask((byte) 0);

  public boolean foregroundActive;

  public static long generation;

  public static final Handler mainHandler = new Handler(Looper.getMainLooper());

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    reconcileState();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    instance = this;
    reconcileState();
    // Not sticky, so the system does not restart the service after killing it; state is reconciled
    // again on the next start.
    return Service.START_NOT_STICKY;
  }

  /**
   * Starts the engine when a session is attached with nothing else in flight, then either keeps the
   * service in the foreground while background tasks are counted or stops it once everything is
   * idle.
   */
  public void reconcileState() {
    int count;
    boolean stopNow;
    synchronized (lock) {
      if (attached && serverUri == null && failureMessage == null && !starting && !preparing
        && process == null) {
        MobileServiceKt.startBun(getApplicationContext());
      }
      count = activeCount;
      stopNow = !attached && count == 0 && !starting && !preparing
        && process == null;
    }
    // Foreground is held only while background tasks are counted and keepAlive is set.
    if (count > 0 && keepAlive) {
      enterForeground();
      return;
    }
    if (stopNow) {
      exitForeground();
      stopSelf();
    }
  }

  public boolean enterForeground() {
    // Repeated calls are no-ops once the notification is up.
    if (foregroundActive) {
      return true;
    }
    try {
      NotificationManager nm = getSystemService(NotificationManager.class);
      if (nm != null) {
        // Recreating an existing channel with the same id does not duplicate it.
        nm.createNotificationChannel(new NotificationChannel(
          "background", "后台任务", NotificationManager.IMPORTANCE_LOW));
      }
      PendingIntent open = PendingIntent.getActivity(
        this, 0, new Intent(this, mobileActivity.class),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      Notification n = new Notification.Builder(this, "background")
        .setSmallIcon(R.drawable.ic_stat_coda)
        .setContentTitle("Coda 正在后台生成")
        .setContentText("完成后回到应用查看结果")
        .setContentIntent(open)
        .setOngoing(true)
        .build();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ForegroundServiceCompat.startForegroundCompat(this, n);
      } else {
        startForeground(PROGRESS, n);
      }
      foregroundActive = true;
      return true;
    } catch (RuntimeException e) {
      Log.e("CODAMobile", "无法启动前台服务通知，拒绝新任务", e);
      return false;
    }
  }

  public void exitForeground() {
    try {
      stopForeground(Service.STOP_FOREGROUND_REMOVE);
      // The flag is cleared only when stopForeground succeeds; after a failure it stays true and
      // enterForeground will not post again.
      foregroundActive = false;
    } catch (RuntimeException e) {
      Log.w("CODAMobile", "停止前台服务通知失败", e);
    }
  }

  @Override
  public void onTaskRemoved(Intent root) {
    super.onTaskRemoved(root);
    synchronized (lock) {
      // A kept-alive session survives task removal untouched.
      if (keepAlive) return;
      attached = false;
      keepAlive = false;
      session = null;
      revision++;
      MobileServiceKt.sendLifecycleState();
    }
    // Called after the lock is released.
    MobileServiceKt.stopServiceIfIdle();
  }

  @Override
  public void onDestroy() {
    // Clear the static reference only if it still points here, so a newer instance set in onCreate
    // is not wiped.
    if (instance == this) instance = null;
    foregroundActive = false;
    super.onDestroy();
  }
}
