/*
 * This Robolectric shadow is switched on per test with @Config. It turns an activity result into
 * the file chooser's answer: one URI when the result is OK and carries data, and null in every
 * other case.
 */
package ru.wellerex.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Plays the WebView provider's part of parseResult, which Robolectric's WebView lacks. */
@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
    }
}
