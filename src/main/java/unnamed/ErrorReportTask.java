/*
 * Reports a startup failure: it cancels the activity's startup timeout, posts a
 * StartupErrorReporter with the message, then passes the message and error on to
 * MobileServiceKt.reportFatal.
 */
package unnamed;

import com.telsara.mobile.mobileActivity;

public final class ErrorReportTask implements Runnable {
    public final ActivityHolder owner;
    public final String message;
    public final Exception error;

    public ErrorReportTask(ActivityHolder owner, String message, Exception error) {
        this.owner = owner;
        this.message = message;
        this.error = error;
    }

    @Override
    public final void run() {
        mobileActivity activity = owner.activity;
        activity.handler.removeCallbacks(activity.timeoutRunnable);
        activity.handler.post(new StartupErrorReporter(activity, message, error, true));
        MobileServiceKt.reportFatal(message, error);
    }
}
