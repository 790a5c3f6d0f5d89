package unnamed;

import com.telsara.mobile.mobileService;

/**
 * Mode 0 is the Bun startup timeout. Any other mode clears service state and stops the service.
 */
public final class ServiceStopTask implements Runnable {
    public final byte mode;

    public ServiceStopTask(byte mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        // The timeout fires only while startup is still pending: no error or server URL yet,
        // and the process is alive. reportFatal runs after the lock is released.
        if (mode == 0) {
            boolean timedOut = false;
            synchronized (mobileService.lock) {
                Process target = mobileService.process;
                if (mobileService.failureMessage == null
                        && mobileService.serverUri == null
                        && target != null
                        && target.isAlive()) {
                    MobileServiceKt.stopBun();
                    mobileService.failureMessage = "Bun 启动超时（60 秒）。请通过 Logcat 查看 CODAMobile 日志。";
                    timedOut = true;
                }
            }
            if (timedOut) {
                MobileServiceKt.reportFatal("Bun 启动超时（60 秒）。请通过 Logcat 查看 CODAMobile 日志。", null);
            }
            return;
        }
        mobileService service = mobileService.instance;
        if (service != null) {
            service.exitForeground();
            service.stopSelf();
        }
    }
}
