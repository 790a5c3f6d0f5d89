/*
 * Reads only the data Uri of an OK result into a one-element array.
 */
package com.telsara.mobile.host;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the host's stand-in for the WebView engine: the engine's reading of a file picker's
 * result, which Robolectric does not have. A picked document is the answer; anything else is none.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class HostFileChooserParams {
  @Implementation
  protected static Uri[] parseResult(int resultCode, Intent data) {
    Uri picked = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
    return picked == null ? null : new Uri[] {picked};
  }
}
