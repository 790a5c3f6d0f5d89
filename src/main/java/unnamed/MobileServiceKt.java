/*
 * Static helpers for the service and activity: null-safe equality, close-with-suppression
 * utilities, asset copying and install, and control of the child process whose state lives in
 * mobileService's static fields. A generation counter ties each launch to its callbacks. startBun
 * and stopBun both bump it, and onBunFailure and onBunError act only while their generation still
 * matches, checked under mobileService.lock. Reports are posted to a main-thread handler after the
 * lock is released.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.telsara.mobile.mobileActivity;
import com.telsara.mobile.mobileService;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("DataFlowIssue")
public abstract class MobileServiceKt {
    public static final Object[] emptyArgs = new Object[]{};
    public static final Object LOCK = new Object();

    /**
     * Null equals only null; otherwise first.equals(second) decides, so equalsNullSafe(null, "x")
     * is false and equalsNullSafe("x", "x") is true.
     */
    public static boolean equalsNullSafe(Object first, Serializable second) {
        if (first == null) {
            return second == null;
        } else return first.equals(second);
    }

    public static void addSuppressedSafely(Throwable receiver, Throwable exception) throws IllegalAccessException, InvocationTargetException {
        // Throwable.addSuppressed rejects self-suppression with IllegalArgumentException, so the
        // same object is skipped.
        if (receiver == exception) {
            return;
        }
        // Throwable.addSuppressed is invalid before API level 19.
        if (SdkVersion.sdkInt != null && SdkVersion.sdkInt < Build.VERSION_CODES.KITKAT) {
            // Below API 19 the reflected handle is used if one was found; otherwise nothing is
            // recorded. A null sdkInt, as outside Android, takes the direct call.
            if (SuppressedMethods.addSuppressedMethod != null) {
                SuppressedMethods.addSuppressedMethod.invoke(receiver, exception);
            }
        } else {
            receiver.addSuppressed(exception);
        }
    }

    /**
     * With no cause, a close error propagates. With a cause, it is added as suppressed so the
     * original stays the primary exception.
     */
    public static final void closeSafely(final Closeable receiver, final Throwable cause) throws IOException, IllegalAccessException, InvocationTargetException {
        if (receiver == null) {
            return;
        }
        if (cause == null) {
            receiver.close();
            return;
        }
        try {
            receiver.close();
        } catch (Throwable closeException) {
            addSuppressedSafely(cause, closeException);
        }
    }

    /**
     * Follows the same rule as closeSafely; with a cause the close is delegated to ResourceCloser
     * and any error is suppressed into the cause.
     */
    public static final void closeResource(final Stream<?> receiver, final Throwable cause) throws Exception {
        if (receiver == null) {
            return;
        }
        if (cause != null) {
            try {
                ResourceCloser.closeResource(receiver);
            } catch (final Throwable closeException) {
                addSuppressedSafely(cause, closeException);
            }
        } else if (receiver instanceof AutoCloseable) {
            ((AutoCloseable) receiver).close();
        } else if (receiver instanceof ExecutorService) {
            ExecutorService executorService = (ExecutorService) receiver;

            if (executorService != ForkJoinPool.commonPool()) {
                boolean terminated = executorService.isTerminated();
                if (!terminated) {
                    executorService.shutdown();
                    boolean interrupted = false;

                    // Waits in one-day steps until terminated. The first interrupt escalates to
                    // shutdownNow, and later ones only keep the loop waiting.
                    while (!terminated) {
                        try {
                            terminated = executorService.awaitTermination(1, TimeUnit.DAYS);
                        } catch (InterruptedException interruptedException) {
                            if (!interrupted) {
                                executorService.shutdownNow();
                                interrupted = true;
                            }
                        }
                    }

                    // Restores the interrupt status swallowed by the loop so callers still see it.
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }

                }
            }
        } else if (receiver instanceof TypedArray) {
            ((TypedArray) receiver).recycle();
        } else if (receiver instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever) receiver).release();
        } else if (((Object) receiver) instanceof MediaDrm) {
            ((MediaDrm) (Object) receiver).release();
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Checks the launch token before each entry, so a stale launch stops the copy with an
     * IOException.
     */
    public static void copyAssetDir(AssetManager assets, String assetPath, File destination, LaunchToken token) throws IOException, IllegalAccessException, InvocationTargetException {
        if (token.isStale()) {
            throw new IOException("程序启动已取消");
        }
        String[] children = assets.list(assetPath);
        // AssetManager lists no children for a file, so an empty or null list is copied as one
        // file in 32 KiB chunks, overwriting destination.
        if (children == null || children.length == 0) {
            try (InputStream input = assets.open(assetPath);
                 FileOutputStream output = new FileOutputStream(destination)) {
                byte[] buffer = new byte[32768];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            }
            return;
        }
        if (!destination.isDirectory() && !destination.mkdirs()) {
            throw new IOException("无法创建程序目录：" + destination);
        }
        for (String child : children) {
            // Example: payload plus server.js gives asset path payload/server.js, copied to
            // destination/server.js.
            copyAssetDir(assets, assetPath + "/" + child, new File(destination, child), token);
        }
    }

    public static void startServiceSafely(mobileActivity activity) {
        try {
            // startService throws IllegalStateException when a service may not be started from the
            // background; the error is logged and the start is skipped.
            activity.startService(new Intent(activity, mobileService.class));
        } catch (IllegalStateException error) {
            Log.w("CODAMobile", "应用尚未回到前台，等窗口获得焦点后再启动服务", error);
        }
    }

    /**
     * preparing is cleared for every caller, but only the current generation stops the process and
     * records failureMessage. Example: a failure from launch 5 while generation is 5 is reported,
     * and stopBun moves generation to 6, so a later call with 5 does nothing.
     */
    public static void onBunFailure(long generation, String failureMessage, Exception exception, ActivityHolder owner) {
        final boolean shouldReport;
        synchronized (mobileService.lock) {
            mobileService.preparing = false;
            if (generation == mobileService.generation) {
                stopBun();
                mobileService.failureMessage = failureMessage;
                shouldReport = true;
            } else shouldReport = false;
        }
        if (!shouldReport) return;

        mobileService.mainHandler.post(new ErrorReportTask(owner, failureMessage, exception));
    }

    /**
     * Unlike onBunFailure, this also requires that no failure is recorded yet, so only the first
     * error of a generation is reported; preparing is left as is.
     */
    public static void onBunError(long generation, String failureMessage, Exception exception) {
        final boolean shouldReport;
        synchronized (mobileService.lock) {
            if (generation == mobileService.generation && mobileService.failureMessage == null) {
                stopBun();
                mobileService.failureMessage = failureMessage;
                shouldReport = true;
            } else shouldReport = false;
        }
        if (!shouldReport) return;

        mobileService.mainHandler.post(new MobileTask(failureMessage, exception, (byte) 2));
    }

    /**
     * session and attached are read together under the lock, then used outside it to cancel the
     * activity's startup timeout and post a StartupErrorReporter to its handler.
     */
    public static void reportFatal(String message, Exception exception) {
        Log.e("CODAMobile", message, exception);
        mobileService service = mobileService.instance;
        if (service != null) {
            service.exitForeground();
        }
        final ProbeController controller;
        final boolean attached;
        synchronized (mobileService.lock) {
            controller = mobileService.session;
            attached = mobileService.attached;
        }
        if (controller != null) {
            mobileActivity activity = controller.activity;
            Handler handler = activity.handler;
            handler.removeCallbacks(activity.timeoutRunnable);
            handler.post(new StartupErrorReporter(activity, message, exception, true));
        }
        // The service stops itself only when no activity is attached.
        if (!attached && service != null) {
            service.stopSelf();
        }
    }

    /**
     * Installs the bundled payload into files/app unless app already holds the same revision. An
     * update is copied to appNext, the current app is moved to appPrevious, and then appNext is
     * moved into app; if that last move fails, appPrevious is moved back.
     */
    public static File prepareApp(Context context, LaunchToken token) throws Exception {
        File cache = new File(context.getCacheDir(), "browserUploads");
        deleteRecursively(cache);
        File installed = new File(context.getFilesDir(), "app");
        File pending = new File(context.getFilesDir(), "appNext");
        File previous = new File(context.getFilesDir(), "appPrevious");
        // A missing app beside an existing appPrevious means an earlier swap stopped halfway, so
        // the previous install is restored first.
        if (!installed.exists() && previous.exists()) Files.move(previous.toPath(), installed.toPath());
        String revision;
        String text;
        try (InputStream asset = context.getAssets().open("payload/revision.txt")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] bytes = new byte[32768];
            int count;
            while ((count = asset.read(bytes)) != -1) output.write(bytes, 0, count);
            text = new String(output.toByteArray(), StandardCharsets.UTF_8);
            revision = TextUtilsKt.trim(text).toString();
        }
        // The revision is the asset text trimmed; an empty result aborts before anything is
        // touched.
        if (revision.length() == 0) throw new IOException("APK 缺少有效的程序版本标识");
        File current = new File(installed, "revision.txt");
        // The install is reused only if its trimmed revision.txt equals the bundled revision and
        // server.js is present; leftovers of earlier swaps are then removed.
        if (current.isFile() && new File(installed, "server.js").isFile() && revision.equals(TextUtilsKt.trim(new String(Files.readAllBytes(current.toPath()), StandardCharsets.UTF_8)).toString())) {
            deleteRecursively(pending);
            deleteRecursively(previous);
            return installed;
        }
        deleteRecursively(pending);
        copyAssetDir(context.getAssets(), "payload", pending, token);
        // Files.move fails when the target exists, so appPrevious is cleared before app is moved
        // onto it.
        deleteRecursively(previous);
        if (installed.exists()) Files.move(installed.toPath(), previous.toPath());
        try {
            Files.move(pending.toPath(), installed.toPath());
        } catch (IOException error) {
            if (previous.exists()) Files.move(previous.toPath(), installed.toPath());
            throw error;
        }
        deleteRecursively(previous);
        return installed;
    }

    public static void deleteRecursively(File target) throws Exception {
        if (!target.exists()) return;
        try (Stream<Path> paths = Files.walk(target.toPath())) {
            // Reverse path order puts each child before its parent, for example app/a/b before
            // app/a before app, so each directory is empty when it is deleted.
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator)
                Files.delete(path);
        }
    }

    /**
     * Sends one newline-terminated JSON line to the process's stdin. It does nothing when no
     * process is held, and a write error is only logged, so the process keeps running.
     */
    public static void writeToBun(JSONObject message) {
        Process process = mobileService.process;
        if (process == null) return;
        try {
            process.getOutputStream().write((message.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            process.getOutputStream().flush();
        } catch (IOException error) {
            Log.e("CODAMobile", "无法发送 Bun 生命周期消息，保留正在运行的进程", error);
        }
    }

    public static void sendLifecycleState() {
        try {
            // Example line: {"type":"lifecycle","revision":...,"attached":true}. A JSONException
            // is rethrown unchecked.
            JSONObject state = new JSONObject().put("type", "lifecycle").put("revision", mobileService.revision).put("attached", mobileService.attached);
            writeToBun(state);
        } catch (JSONException error) {
            throw sneakyThrow(error);
        }
    }

    public static void startBun(Context context) {
        // The new generation is passed to the launcher thread so its callbacks can be matched
        // against the current one.
        long generation = ++mobileService.generation;
        mobileService.starting = true;
        mobileService.serverUri = null;
        mobileService.failureMessage = null;
        mobileService.activeCount = 0;
        new Thread(new BunLauncher(context, generation), "mobileBun").start();
    }

    public static void stopBun() {
        // Bumping the generation makes every callback from the running launch stale.
        ++mobileService.generation;
        mobileService.starting = false;
        mobileService.serverUri = null;
        mobileService.activeCount = 0;
        mobileService.mainHandler.removeCallbacks(mobileService.startupTimeout);
        Process process = mobileService.process;
        if (process == null) return;
        // The field is cleared before destroy so other readers no longer see this process; a live
        // process is destroyed and then handed to a thread named mobileBunStop.
        mobileService.process = null;
        if (!process.isAlive()) return;
        process.destroy();
        new Thread(new BunTaskRunnable(process, (byte) 2), "mobileBunStop").start();
    }

    public static void stopServiceIfIdle() {
        final boolean stop;
        synchronized (mobileService.lock) {
            // Idle means no attached activity, no process, and neither starting nor preparing.
            stop = !mobileService.attached && mobileService.process == null && !mobileService.starting && !mobileService.preparing;
        }
        if (!stop) return;
        mobileService service = mobileService.instance;
        if (service != null) {
            service.exitForeground();
            service.stopSelf();
        }
    }

    public static void throwLateinit(String propertyName) {
        Throwable throwable = new LateinitException(
                "lateinit property " + propertyName + " has not been initialized"
        );
        StackTraceElement[] stackTrace = throwable.getStackTrace();

        String className = MobileServiceKt.class.getName();
        int lastOwnFrameIndex = -1;
        for (int i = 0; i < stackTrace.length; i++) {
            if (className.equals(stackTrace[i].getClassName())) {
                lastOwnFrameIndex = i;
            }
        }

        // Example: frames [MobileServiceKt.throwLateinit, Caller.get] give index 0, so the trace
        // starts at Caller.get. With no own frame the index is -1 and the full trace is kept.
        throwable.setStackTrace(Arrays.copyOfRange(stackTrace, lastOwnFrameIndex + 1, stackTrace.length));

        throw sneakyThrow(throwable);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so any throwable passes unchecked; the RuntimeException return
        // type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
