/*
 * Holds a launch generation; isStale compares it with mobileService.generation under
 * mobileService.lock.
 */
package unnamed;

import com.telsara.mobile.mobileService;

public final class LaunchToken {
    public final long generation;

    public LaunchToken(long generation) {
        this.generation = generation;
    }

    public final boolean isStale() {
        synchronized (mobileService.lock) {
            return generation != mobileService.generation;
        }
    }
}
