/*
 * Copies a server-side export file into a user-chosen content location, then asks the server to
 * delete it. run sends a GET to exportUrl with the cookie, streams the body into targetUri through
 * the activity's content resolver, and records either success or an error message. A DELETE to the
 * same URL follows whatever the download outcome was. Only after that is the result reported to
 * the activity, under the requestId read from requestUri. All network and file I/O blocks inside
 * run.
 */
package unnamed;

import android.net.Uri;
import android.util.Log;

import com.telsara.mobile.mobileActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ExportFileTask implements Runnable {

    /**
     * Reported when the copy succeeds. It is also reported unchanged, with success false, when
     * targetUri is null.
     */
    public final String successMessage;
    public final Uri targetUri;
    public final String exportUrl;
    public final String cookie;
    public final Uri requestUri;
    public final mobileActivity activity;

    public ExportFileTask(String successMessage, Uri targetUri, String exportUrl, String cookie, Uri requestUri, mobileActivity activity) {
        this.successMessage = successMessage;
        this.targetUri = targetUri;
        this.exportUrl = exportUrl;
        this.cookie = cookie;
        this.requestUri = requestUri;
        this.activity = activity;
    }

    @Override
    public final void run() {
        Uri uri = this.targetUri;
        // Starts false and becomes true only after both streams have closed without error, so any
        // earlier failure leaves it false.
        boolean success = false;
        String message = this.successMessage;
        try {
            if (uri != null) {
                try {
                    // Only content-scheme URIs are accepted. Any other scheme is thrown as an
                    // IOException and caught below.
                    if (!MobileServiceKt.equalsNullSafe(uri.getScheme(), "content")) {
                        throw new IOException("系统返回了无效的保存位置");
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(this.exportUrl).openConnection();
                    // Redirects are not followed, so a 3xx answer fails the 200 check instead of
                    // fetching from somewhere else.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(30000);
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("Cookie", this.cookie);
                    try {
                        // Any status other than exactly 200, such as 204 or 302, aborts the copy
                        // and puts the status code in the message.
                        if (connection.getResponseCode() != 200) {
                            throw new IOException("读取导出文件失败（HTTP " + connection.getResponseCode() + "）");
                        }
                        InputStream input = connection.getInputStream();
                        try {
                            OutputStream output = this.activity.getContentResolver().openOutputStream(uri, "w");
                            // A null stream from the resolver is turned into an IOException.
                            if (output == null) {
                                throw new IOException("无法打开保存位置");
                            }
                            try {
                                // Copies in 32 KiB chunks until read returns -1 at the end of the
                                // stream.
                                byte[] buffer = new byte[32768];
                                while (true) {
                                    int read = input.read(buffer);
                                    if (read == -1) {
                                        break;
                                    }
                                    output.write(buffer, 0, read);
                                }
                            } catch (Throwable copyError) {
                                MobileServiceKt.closeSafely(output, copyError);
                                throw copyError;
                            }
                            output.close();
                        } catch (Throwable streamError) {
                            MobileServiceKt.closeSafely(input, streamError);
                            throw streamError;
                        }
                        input.close();
                        // Set only after both closes, because a failing close can still abort the
                        // export.
                        success = true;
                    } finally {
                        // Disconnects on both success and failure.
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    Log.e("CODAMobile", "导出文件失败", e);
                    // Any caught exception becomes the reported message, for example the HTTP
                    // status text built above.
                    message = "导出文件失败：" + e.getMessage();
                }
            }
        } finally {
            // Ask the server to remove the export file in every case
            try {
                HttpURLConnection cleanupConnection = (HttpURLConnection) new URL(this.exportUrl).openConnection();
                cleanupConnection.setInstanceFollowRedirects(false);
                cleanupConnection.setConnectTimeout(10000);
                cleanupConnection.setReadTimeout(30000);
                cleanupConnection.setRequestMethod("DELETE");
                cleanupConnection.setRequestProperty("Cookie", this.cookie);
                try {
                    int responseCode = cleanupConnection.getResponseCode();
                    // A 404 counts as already removed. Other 4xx and 5xx codes are only logged and
                    // never change success or message.
                    if (responseCode >= 400 && responseCode != 404) {
                        Log.w("CODAMobile", "清理导出文件失败：HTTP " + responseCode);
                    }
                } finally {
                    cleanupConnection.disconnect();
                }
            } catch (IOException e) {
                Log.w("CODAMobile", "清理导出文件失败", e);
            }
        }
        // Without a requestId query parameter, the activity is never notified.
        String requestId = this.requestUri.getQueryParameter("requestId");
        if (requestId != null) {
            this.activity.onExportResult(requestId, success, message);
        }
    }
}
