package unnamed;

import android.net.Uri;
import android.util.Log;

import com.telsara.mobile.mobileActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads the export with the session cookie, writes it to targetUri, then asks the server to
 * delete it.
 */
public final class ExportFileTask implements Runnable {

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
        boolean success = false;
        String message = this.successMessage;
        try {
            if (uri != null) {
                try {
                    // Only content: URIs are written to. Any other scheme fails the export through
                    // the catch below.
                    if (!MobileServiceKt.equalsNullSafe(uri.getScheme(), "content")) {
                        throw new IOException("系统返回了无效的保存位置");
                    }
                    URLConnection openConnection = new URL(this.exportUrl).openConnection();
                    HttpURLConnection httpURLConnection = (HttpURLConnection) openConnection;
                    // Redirects are not followed, so a 3xx reply fails the 200 check below instead
                    // of being fetched elsewhere.
                    httpURLConnection.setInstanceFollowRedirects(false);
                    httpURLConnection.setConnectTimeout(10000);
                    httpURLConnection.setReadTimeout(30000);
                    httpURLConnection.setRequestMethod("GET");
                    httpURLConnection.setRequestProperty("Cookie", this.cookie);
                    try {
                        if (httpURLConnection.getResponseCode() != 200) {
                            throw new IOException("读取导出文件失败（HTTP " + httpURLConnection.getResponseCode() + "）");
                        }
                        InputStream inputStream = httpURLConnection.getInputStream();
                        try {
                            OutputStream openOutputStream = this.activity.getContentResolver().openOutputStream(uri, "w");
                            if (openOutputStream == null) {
                                throw new IOException("无法打开保存位置");
                            }
                            try {
                                byte[] bArr = new byte[32768];
                                while (true) {
                                    int read = inputStream.read(bArr);
                                    if (read == -1) {
                                        break;
                                    }
                                    openOutputStream.write(bArr, 0, read);
                                }
                            } catch (Throwable copyError) {
                                // Closes the output stream while keeping the copy error as the one
                                // that is rethrown.
                                MobileServiceKt.closeSafely(openOutputStream, copyError);
                                throw copyError;
                            }
                            openOutputStream.close();
                        } catch (Throwable streamError) {
                            MobileServiceKt.closeSafely(inputStream, streamError);
                            throw streamError;
                        }
                        inputStream.close();
                        // Success is set only after both streams have closed without error.
                        success = true;
                    } finally {
                        httpURLConnection.disconnect();
                    }
                } catch (Exception e) {
                    Log.e("CODAMobile", "导出文件失败", e);
                    message = "导出文件失败：" + e.getMessage();
                }
            }
        } finally {
            // Ask the server to remove the export file in every case
            try {
                URLConnection cleanupOpenConnection = new URL(this.exportUrl).openConnection();
                HttpURLConnection cleanupConnection = (HttpURLConnection) cleanupOpenConnection;
                cleanupConnection.setInstanceFollowRedirects(false);
                cleanupConnection.setConnectTimeout(10000);
                cleanupConnection.setReadTimeout(30000);
                cleanupConnection.setRequestMethod("DELETE");
                cleanupConnection.setRequestProperty("Cookie", this.cookie);
                try {
                    int responseCode = cleanupConnection.getResponseCode();
                    // A 404 means the file is already gone, so it is not logged. Cleanup results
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
        // The result is reported only when requestUri carries a requestId. With a null targetUri
        // nothing is copied, so success stays false while message is still successMessage.
        String queryParameter = this.requestUri.getQueryParameter("requestId");
        if (queryParameter != null) {
            this.activity.onExportResult(queryParameter, success, message);
        }
    }
}
