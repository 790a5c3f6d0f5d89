/*
 * Gives a stopping Bun process three seconds to exit on its own and then forces it, also forcing
 * it when the wait is interrupted.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

/**
 * Kind 2 finishes stopping a destroyed Bun: it waits briefly for the exit, then kills the process.
 */
public final class BunTaskRunnable implements Runnable {
    public final Process process;
    public final byte kind;

    public BunTaskRunnable(Process process, byte kind) {
        this.process = process;
        this.kind = kind;
    }

    @Override
    public final void run() {
        try {
            if (process.waitFor(3, TimeUnit.SECONDS)) return;
        } catch (InterruptedException interruption) {
            // The interrupt flag is restored before the kill so the thread's owner still sees it.
            Thread.currentThread().interrupt();
        }
        process.destroyForcibly();
    }
}
