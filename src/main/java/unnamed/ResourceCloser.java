/*
 * Releases a resource according to its runtime type: closing it, shutting down an executor,
 * recycling a styled-attribute array or releasing a media object. A type that matches none of
 * these raises IllegalArgumentException.
 */
package unnamed;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

public abstract class ResourceCloser {
    public static void closeResource(Stream stream) throws Exception {
        if (stream instanceof AutoCloseable) {
            ((AutoCloseable) stream).close();
            return;
        }
        if (stream instanceof ExecutorService) {
            ExecutorService exec = (ExecutorService) stream;
            // The shared common pool is left running, since shutting it down has no effect.
            if (exec == ForkJoinPool.commonPool()) {
                return;
            }
            boolean terminated = exec.isTerminated();
            if (terminated) {
                return;
            }
            // Stops new tasks from being accepted, then waits a day at a time until the queued
            // tasks finish.
            exec.shutdown();
            boolean interrupted = false;
            do {
                try {
                    terminated = exec.awaitTermination(1, TimeUnit.DAYS);
                } catch (InterruptedException ex) {
                    // Only the first interrupt forces shutdownNow; later interrupts just keep the
                    // loop waiting.
                    if (interrupted) {
                        continue;
                    }
                    exec.shutdownNow();
                    interrupted = true;
                }
            } while (!terminated);
            // Restores the interrupt status that was swallowed while waiting, so callers still see
            // it.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            return;
        }
        if (stream instanceof TypedArray) {
            ((TypedArray) stream).recycle();
            return;
        }
        if (stream instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever) stream).release();
            return;
        }
        if ((Object) stream instanceof MediaDrm) {
            ((MediaDrm) (Object) stream).release();
            return;
        }
        throw new IllegalArgumentException();
    }
}
