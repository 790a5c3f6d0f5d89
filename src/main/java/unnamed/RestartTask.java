/*
 * Holds what one restart needs: the previous Process, its generation, and the activity holders
 * used for success and failure. run blocks until the old process exits. Then, under
 * mobileService.lock, it clears preparing, compares generations and calls startBun, so
 * reconcileState never sees those updates half-done.
 */
package unnamed;

import android.content.Context;

import com.telsara.mobile.mobileActivity;
import com.telsara.mobile.mobileService;

/**
 * Runs on its own thread after a restart link stopped Bun. It waits for the old process to end,
 * then starts Bun again unless another launch or stop has moved the generation on meanwhile.
 */
public final class RestartTask implements Runnable {
    public final TaggedValue previousProcess;
    public final ActivityHolder startCallback;
    public final LongBox previousGeneration;
    public final ActivityHolder doneCallback;
    public final Context context;

    public RestartTask(TaggedValue previousProcess, ActivityHolder startCallback, LongBox previousGeneration,
                       ActivityHolder doneCallback, Context context) {
        this.previousProcess = previousProcess;
        this.startCallback = startCallback;
        this.previousGeneration = previousGeneration;
        this.doneCallback = doneCallback;
        this.context = context;
    }

    @Override
    public final void run() {
        // preparing keeps reconcileState from starting Bun while the old process is still ending.
        synchronized (mobileService.lock) {
            mobileService.preparing = true;
        }
        try {
            Process previous = (Process) previousProcess.payload;
            // A null previous process means there is nothing to wait for. An interrupted wait
            // throws and ends in onBunFailure.
            if (previous != null) previous.waitFor();
            synchronized (mobileService.lock) {
                mobileService.preparing = false;
                // A mismatch means another launch or stop came in meanwhile; preparing is still
                // cleared, but restartPending is left as it was.
                if (previousGeneration.value == mobileService.generation) {
                    mobileService.restartPending = false;
                    MobileServiceKt.startBun(context);
                }
            }
            // The new URL arrives through the ready line, so the activity now only waits for it.
            mobileActivity activity = doneCallback.activity;
            // Posted to the main thread, where restarting is read.
            activity.handler.post(() -> activity.restarting = false);
        } catch (Exception error) {
            // The failure is reported under the old generation, with startCallback as its activity
            // holder.
            MobileServiceKt.onBunFailure(previousGeneration.value, "无法重启本地 Bun 服务：" + error.getMessage(), error, startCallback);
        }
    }
}
