package com.dorlezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static String screenText(MainActivity activity) {
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return root instanceof TextView ? ((TextView) root).getText().toString() : "";
    }

    @Test
    public void startServesThePageAndAnswersDeviceFacts() throws Exception {
        MainActivity activity = Host.start("121.0.6167.101").get();
        WebView webView = activity.webView;
        assertEquals("https://appassets.androidplatform.net/assets/ui/index.html", Shadows.shadowOf(webView).getLastLoadedUrl());
        JSONObject reply = Host.call(activity, "a1", "deviceName", null);
        assertEquals((Build.MANUFACTURER + " " + Build.MODEL).trim(), reply.getString("result"));
        assertEquals("1.8.9", Host.call(activity, "a2", "version", null).getString("result"));
        assertTrue(Host.call(activity, "a3", "hardwareInfo", null).getJSONObject("result").has("inventory"));
        assertTrue(Host.call(activity, "a4", "networkInfo", null).has("result"));
    }

    @Test
    public void oldWebViewShowsTheUpdateScreen() {
        MainActivity activity = Host.start("119.0.1").get();
        assertTrue(screenText(activity).contains("更新至 120 或更高版本"));
    }
}
