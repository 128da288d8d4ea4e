package com.dorlezo.android;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The start (README): launches MainActivity on the host stand-ins and prints what the screen
 * shows and what the page received.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = Host.start(System.getProperty("webview.version", "121.0.6167.101")).get();
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        if (root instanceof TextView) {
            System.out.println("Screen: " + ((TextView) root).getText());
            return;
        }
        WebView webView = activity.webView;
        System.out.println("Screen: WebView at " + Shadows.shadowOf(webView).getLastLoadedUrl());
        System.out.println("Native listeners: " + SupportLibReflectionUtil.listeners.get(webView).keySet());
        System.out.println("Page event: " + Shadows.shadowOf(webView).getLastEvaluatedJavascript());
        System.out.println("Reply to deviceName: " + Host.call(activity, "start1", "deviceName", null));
        System.out.println("Reply to version: " + Host.call(activity, "start2", "version", null));
    }
}
