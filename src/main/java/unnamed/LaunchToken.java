package unnamed;

import com.telsara.mobile.mobileService;

public final class LaunchToken {
    public final long generation;

    public LaunchToken(long generation) {
        this.generation = generation;
    }

    /**
     * True once the service generation has moved past the captured one. Read under the service
     * lock.
     */
    public final Object isStale() {
        long captured = generation;
        synchronized (mobileService.lock) {
            return captured != mobileService.generation;
        }
    }
}
