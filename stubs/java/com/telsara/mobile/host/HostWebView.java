/*
 * Pages load one main-looper post after loadUrl. evaluateJavascript runs on the calling thread
 * against the scope that the last load left.
 */
package com.telsara.mobile.host;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's plain stand-in for the WebView engine, which Robolectric does not have. It loads
 * http(s) pages from the app's local server, keeps their cookies in the app's CookieManager, runs
 * their inline scripts with Rhino (window is the global object) and calls the WebViewClient back as
 * a WebView does. It draws nothing and runs no subresources.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
  private static final Pattern SCRIPT = Pattern.compile("<script>(.*?)</script>", Pattern.DOTALL);

  @RealObject private WebView view;

  private final Handler main = new Handler(Looper.getMainLooper());

  private String url;

  private ScriptableObject page;

  @Override
  @Implementation
  protected void loadUrl(String target) {
    super.loadUrl(target);
    // The WebView's onPageStarted is never called here.
    main.post(() -> navigate(target));
  }

  @Override
  @Implementation
  protected String getUrl() {
    return url;
  }

  @Override
  @Implementation
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    String result = evaluate(script);
    if (callback != null) main.post(() -> callback.onReceiveValue(result));
  }

  private void navigate(String target) {
    WebViewClient client = getWebViewClient();
    url = target;
    page = null;
    // A non-http URL is recorded by getUrl but never loaded and never reported to the client.
    if (!target.startsWith("http:") && !target.startsWith("https:")) return;
    Request request = new Request(Uri.parse(target), true);
    try {
      WebResourceResponse intercepted = client.shouldInterceptRequest(view, request);
      if (intercepted != null) {
        // Here an intercepted response ends the load with onReceivedHttpError and no
        // onPageFinished, unlike a WebView, which shows the response as the page.
        client.onReceivedHttpError(view, request, intercepted);
        return;
      }
      HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
      connection.setInstanceFollowRedirects(false);
      String cookie = CookieManager.getInstance().getCookie(target);
      if (cookie != null) connection.setRequestProperty("Cookie", cookie);
      int status = connection.getResponseCode();
      String setCookie = connection.getHeaderField("Set-Cookie");
      if (setCookie != null) CookieManager.getInstance().setCookie(target, setCookie);
      if (status / 100 == 3) {
        // Redirects are followed directly without calling shouldOverrideUrlLoading, unlike a
        // WebView, which offers a main-frame redirect to the client.
        navigate(new URL(new URL(target), connection.getHeaderField("Location")).toString());
        return;
      }
      InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      String html = body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
      if (status >= 400) {
        client.onReceivedHttpError(view, request,
          new WebResourceResponse("text/html", "UTF-8", status, "Error", null, null));
      }
      page = run(html);
      client.onPageFinished(view, target);
    } catch (IOException error) {
      client.onReceivedError(view, request, new WebResourceError() {
        @Override
        public int getErrorCode() {
          return WebViewClient.ERROR_CONNECT;
        }

        @Override
        public CharSequence getDescription() {
          return String.valueOf(error.getMessage());
        }
      });
    }
  }

  private static ScriptableObject run(String html) {
    Context context = Context.enter();
    try {
      context.setLanguageVersion(Context.VERSION_ES6);
      ScriptableObject scope = context.initStandardObjects();
      scope.put("window", scope, scope);
      Matcher script = SCRIPT.matcher(html);
      while (script.find()) context.evaluateString(scope, script.group(1), "page", 1, null);
      return scope;
    } finally {
      Context.exit();
    }
  }

  /** The script's value as JSON, as a WebView hands it back; "null" when it fails. */
  private String evaluate(String script) {
    // Before any page has loaded, every script returns "null" and does not run.
    if (page == null) return "null";
    Context context = Context.enter();
    try {
      context.setLanguageVersion(Context.VERSION_ES6);
      Object value = context.evaluateString(page, script, "evaluateJavascript", 1, null);
      Object json = NativeJSON.stringify(context, page, value, null, null);
      return json instanceof String ? (String) json : "null";
    } catch (RhinoException error) {
      return "null";
    } finally {
      Context.exit();
    }
  }

  /** A GET, as the WebView hands it to its client. */
  public static final class Request implements WebResourceRequest {
    private final Uri url;
    private final boolean mainFrame;

    public Request(Uri url, boolean mainFrame) {
      this.url = url;
      this.mainFrame = mainFrame;
    }

    @Override
    public Uri getUrl() {
      return url;
    }

    @Override
    public boolean isForMainFrame() {
      return mainFrame;
    }

    @Override
    public boolean isRedirect() {
      // This always reports false, including for a followed redirect, unlike a WebView's request.
      return false;
    }

    @Override
    public boolean hasGesture() {
      return false;
    }

    @Override
    public String getMethod() {
      return "GET";
    }

    @Override
    public Map<String, String> getRequestHeaders() {
      return Map.of();
    }
  }
}
