/*
 * Answers two kinds of WebView request for the activity: media capture permission and file
 * choosing. Capture resources are mapped to Android runtime permissions and checked against the
 * activity's origin and state. A request is then either answered at once or parked on the
 * activity's pending-permission fields while a system prompt runs, and a matching cancel clears
 * those fields. File choosers are limited to one at a time through the activity's callback fields,
 * and each failure path answers the WebView callback with null.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.telsara.mobile.mobileActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public final class MobileChromeClient extends WebChromeClient {
    public final mobileActivity activity;

    public MobileChromeClient(mobileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        String[] resources = request.getResources();
        Uri origin = request.getOrigin();
        // The adapter answers the WebView request: FALSE denies it, and TRUE is sent only when
        // every mapped permission is already granted.
        ValueCallbackAdapter fallback = new ValueCallbackAdapter(request, resources, (byte) 1);
        List<String> permissions = new ArrayList<>();
        // Only camera and microphone capture are mapped, and any other resource denies the whole
        // request at once. A null or empty resource list leaves permissions empty, which the next
        // check also denies.
        if (resources != null) {
            for (String resource : resources) {
                if (MobileServiceKt.equalsNullSafe(resource, PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                    permissions.add(android.Manifest.permission.CAMERA);
                } else if (MobileServiceKt.equalsNullSafe(resource, PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                    permissions.add(android.Manifest.permission.RECORD_AUDIO);
                } else {
                    fallback.onReceiveValue(Boolean.FALSE);
                    return;
                }
            }
        }
        // Also denied for an untrusted origin, when media is not allowed, or when another request
        // is pending or in flight, so only one system prompt runs at a time.
        if (permissions.isEmpty() || !activity.isTrustedOrigin(origin) || !activity.canRequestMedia() || activity.pendingPermissionRequest != null || activity.permissionRequestInFlight) {
            fallback.onReceiveValue(Boolean.FALSE);
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        // Drop duplicates while keeping the request order.
        Collection<String> uniquePermissions = new LinkedHashSet<>(missing);
        String[] permissionArray = uniquePermissions.toArray(new String[0]);
        // Example: resources [video, audio] with the camera already granted give missing
        // [RECORD_AUDIO], so one permission is requested; with both granted the array is empty and
        // the request is approved.
        if (permissionArray.length == 0) {
            fallback.onReceiveValue(Boolean.TRUE);
            return;
        }
        // While these fields are set, the check above denies new requests. pendingPermissions
        // keeps the full mapped list, not just the missing ones.
        activity.pendingPermissionRequest = request;
        activity.pendingPermissionOrigin = origin;
        activity.pendingPermissionCallback = fallback;
        activity.pendingPermissions = permissions.toArray(new String[0]);
        activity.permissionRequestInFlight = true;
        try {
            // Request code 3 marks this media request. If the call throws, the in-flight flag is
            // cleared and finishPermissionRequest(false) is called.
            activity.requestPermissions(permissionArray, 3);
        } catch (RuntimeException error) {
            activity.permissionRequestInFlight = false;
            activity.finishPermissionRequest(false);
            Log.w("CODAMobile", "Unable to request media permission", error);
        }
    }

    @Override
    public final void onPermissionRequestCanceled(PermissionRequest request) {
        // Matches by reference, so a cancel for any other request leaves the parked state alone.
        if (activity.pendingPermissionRequest != request) return;
        activity.pendingPermissionRequest = null;
        activity.pendingPermissionOrigin = null;
        activity.pendingPermissionCallback = null;
        activity.pendingPermissions = null;
    }

    @Override
    public final boolean onShowFileChooser(WebView ignored, ValueCallback callback, FileChooserParams params) {
        try {
            // The intent is built before the busy check, so a failure in createIntent reaches the
            // outer catch and answers null.
            Intent intent = params.createIntent();
            // A new chooser is answered with null while either stored callback is set.
            if (activity.fileChooserCallback != null || activity.pendingFileCallback != null) {
                callback.onReceiveValue(null);
                return true;
            }
            activity.fileChooserCallback = callback;
            try {
                activity.startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException ignoredActivityError) {
                activity.fileChooserCallback = null;
                callback.onReceiveValue(null);
                Toast.makeText(activity, "No system file picker is available.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception ignoredChooserError) {
            callback.onReceiveValue(null);
            Toast.makeText(activity, "Unable to open the file picker.", Toast.LENGTH_LONG).show();
        }
        // Returning true tells WebView this client has taken the callback; each branch either
        // stores it or answers it.
        return true;
    }
}
