/*
 * Runs on a worker thread in one of two ways: it launches the bundled Bun binary against the
 * prepared app's server.js and blocks until Bun exits, or it applies a reported task count to the
 * service's foreground state. Both paths compare their captured generation with
 * mobileService.generation under mobileService.lock before they touch shared state. A launch
 * prepares files under MobileServiceKt.LOCK, then starts the process under mobileService.lock and
 * arms a 60-second startup timeout. It hands output to a BunOutputReader thread and reports any
 * exit or exception through MobileServiceKt.onBunError.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.telsara.mobile.mobileService;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Kind 0 prepares, starts and waits for Bun. Kind 1 records the background task count that Bun
 * reports. Both ignore work whose generation is no longer current, so an older launch never
 * touches a restarted service.
 */
public final class BunLauncher implements Runnable {
    /**
     * 0 selects the launch path in run and 1 selects the task-count path; each constructor fixes
     * one of them.
     */
    public final byte kind;
    /**
     * Generation captured when the task was created; work is dropped once mobileService.generation
     * no longer equals it.
     */
    public final long generation;
    /**
     * A Context for kind 0 and an Integer count for kind 1; run casts it according to kind.
     */
    public final Object payload;

    public BunLauncher(Context context, long generation) {
        kind = 0;
        this.payload = context;
        this.generation = generation;
    }

    public BunLauncher(long generation, Integer taskCount) {
        kind = 1;
        this.generation = generation;
        this.payload = taskCount;
    }

    @Override
    public final void run() {
        if (kind == 1) {
            int taskCount = (Integer) payload;
            ProbeController controller;
            // The generation check and the write to activeCount share one lock hold, so a stale
            // task cannot overwrite the count of a newer launch.
            synchronized (mobileService.lock) {
                if (generation != mobileService.generation) {
                    return;
                }
                mobileService.activeCount = taskCount;
                controller = mobileService.session;
            }
            // instance is read outside the lock and may be null; both checks below allow for that.
            mobileService service = mobileService.instance;
            // A count of 0 leaves the foreground. A nonzero count reaches the probe controller only
            // while the foreground notification is up.
            if (taskCount == 0 && service != null) {
                service.exitForeground();
            }
            if (taskCount != 0
                    && (service == null || !service.foregroundActive)) {
                return;
            }
            if (controller != null) {
                controller.requestNotificationPermission(taskCount);
            }
            return;
        }

        Context context = (Context) payload;
        try {
            LaunchToken token = new LaunchToken(generation);
            File app;
            // prepareApp runs under LOCK and is skipped once the generation is stale. A null
            // app ends the launch silently.
            synchronized (MobileServiceKt.LOCK) {
                if (token.isStale()) {
                    app = null;
                } else {
                    app = MobileServiceKt.prepareApp(context, token);
                }
            }
            if (app == null) {
                return;
            }
            String nativeLibraryDirectory = context.getApplicationInfo().nativeLibraryDir;
            File bun = new File(nativeLibraryDirectory, "libbun.so");
            // Bun is looked up as libbun.so in the app's native library directory. A missing or
            // non-executable file becomes an IOException, which the outer catch reports.
            if (!bun.canExecute()) {
                throw new IOException("APK 中缺少可执行 Bun：" + bun);
            }
            // server.js runs with the app directory as its working directory, and stderr is merged
            // into stdout so the single reader thread sees all output.
            ProcessBuilder builder = new ProcessBuilder(
                    bun.getAbsolutePath(),
                    "--no-orphans",
                    new File(app, "server.js").getAbsolutePath())
                    .directory(app)
                    .redirectErrorStream(true);
            Map<String, String> environment = builder.environment();
            environment.put("CODA_MOBILE_DATA_DIR", new File(context.getFilesDir(), "data").getAbsolutePath());
            environment.put("CODA_MOBILE_NATIVE", "1");
            // MANUFACTURER and MODEL are joined by a space and trimmed, so an empty part leaves no
            // stray space at either end.
            environment.put("CODA_MOBILE_DEVICE_NAME", TextUtilsKt.trim(Build.MANUFACTURER + " " + Build.MODEL).toString());
            String androidId;
            // A failure reading ANDROID_ID only leaves the unique id unset; it does not abort the
            // launch.
            try {
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Throwable ignored) {
                androidId = null;
            }
            if (androidId != null) {
                androidId = TextUtilsKt.trim(androidId).toString();
            }
            // The id is exported with an android: prefix only when it is non-empty after trimming
            // and differs from the excluded literal.
            if (androidId != null
                    && androidId.length() != 0
                    && !androidId.equals("9774d56d682e549c")) {
                environment.put("CODA_DEVICE_UNIQUE_ID", "android:" + androidId);
            }
            environment.put("TMPDIR", context.getCacheDir().getAbsolutePath());
            environment.put("HOME", context.getFilesDir().getAbsolutePath());
            environment.put("SHELL", "/system/bin/sh");
            String path = environment.get("PATH");
            // The native library directory goes first so binaries there resolve before system
            // ones; /system/bin is used when PATH is unset.
            environment.put("PATH", nativeLibraryDirectory + ":" + (path != null ? path : "/system/bin"));

            TaggedValue startedProcess = new TaggedValue();
            Handler timeoutHandler;
            ServiceStopTask timeoutTask;
            // The last generation check and the start share one lock hold, so a restart that bumps
            // the generation cannot interleave with publishing the new process to
            // mobileService.process.
            synchronized (mobileService.lock) {
                if (generation != mobileService.generation) {
                    return;
                }
                Process started = builder.start();
                startedProcess.payload = started;
                mobileService.process = started;
                MobileServiceKt.sendLifecycleState();
                mobileService.exitRequested = false;
                timeoutHandler = mobileService.mainHandler;
                timeoutTask = mobileService.startupTimeout;
                // Removing before posting keeps at most one startup timeout pending; it fires
                // after 60000 ms unless this thread cancels it when Bun exits.
                timeoutHandler.removeCallbacks(timeoutTask);
                timeoutHandler.postDelayed(timeoutTask, 60000L);
            }
            StringBuilder output = new StringBuilder();
            Thread reader = new Thread(
                    new BunOutputReader(startedProcess, generation, output), "mobileBunOutput");
            reader.start();
            Process running = (Process) startedProcess.payload;
            // Blocks this thread until Bun exits; the timeout is cancelled as soon as waitFor
            // returns.
            int status = running.waitFor();
            timeoutHandler.removeCallbacks(timeoutTask);
            boolean current;
            synchronized (mobileService.lock) {
                current = generation == mobileService.generation;
            }
            // Only a launch that is still current reports the exit; a stale launch belongs to a
            // superseded service and stays silent.
            if (current) {
                String detail;
                try {
                    // Gives the reader up to 200 ms to drain the last output. An interrupt
                    // restores the flag, and the code continues with whatever was collected.
                    reader.join(200L);
                } catch (InterruptedException interruption) {
                    Thread.currentThread().interrupt();
                }
                // Synchronizes on the same StringBuilder that was handed to BunOutputReader before
                // reading it.
                synchronized (output) {
                    detail = TextUtilsKt.trim(output.toString()).toString();
                }
                // An empty detail yields a message that points to Logcat; otherwise the trimmed
                // output follows the exit code after a blank line.
                MobileServiceKt.onBunError(
                        generation,
                        "Bun 已退出，退出码：" + status + (detail.length() == 0
                                ? "。请通过 Logcat 查看 CODAMobile 日志。"
                                : "\n\n" + detail),
                        null);
            }
        } catch (Exception exception) {
            // Any exception is reported with this generation, including the missing-binary
            // IOException, a failed process start and an interrupted waitFor.
            MobileServiceKt.onBunError(
                    generation,
                    "无法启动本地 Bun 服务：" + exception.getMessage(),
                    exception);
        }
    }
}
