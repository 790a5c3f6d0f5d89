/*
 * Puts a service into the foreground with the notification id mobileService.PROGRESS and the
 * dataSync type, using the three-argument startForeground.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

import com.telsara.mobile.mobileService;

public abstract class ForegroundServiceCompat {

    /**
     * API 29+ only. The type is the dataSync foregroundServiceType that the manifest declares.
     */
    public static void startForegroundCompat(Service service, Notification notification) {
        service.startForeground(mobileService.PROGRESS, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
