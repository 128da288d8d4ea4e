package com.dorlezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.TextView;

import app.handler.FeatureFlags;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void assetsAreServedWithTheirTypeAndOtherHostsAreLeftToTheWebView() throws Exception {
        MainActivity activity = Host.start("121.0").get();
        android.webkit.WebViewClient client = Shadows.shadowOf(activity.webView).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(activity.webView, request("https://appassets.androidplatform.net/assets/ui/index.html"));
        assertEquals("text/html", page.getMimeType());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream input = page.getData(); InputStream file = activity.getAssets().open("ui/index.html")) {
            input.transferTo(bytes);
            assertEquals(new String(file.readAllBytes(), StandardCharsets.UTF_8), bytes.toString(StandardCharsets.UTF_8));
        }
        assertNull(client.shouldInterceptRequest(activity.webView, request("https://example.org/assets/ui/index.html")));
    }

    @Test
    public void badIdsOtherOriginsAndSubframesGetNoReplyAndUnknownMethodsAnError() throws Exception {
        MainActivity activity = Host.start("121.0").get();
        Host.post(activity, "https://appassets.androidplatform.net", true, "{\"id\":\"bad id!\",\"method\":\"version\"}");
        Host.post(activity, "https://evil.example", true, "{\"id\":\"o1\",\"method\":\"version\"}");
        Host.post(activity, "https://appassets.androidplatform.net", false, "{\"id\":\"f1\",\"method\":\"version\"}");
        assertEquals("此版本不支持该操作", Host.call(activity, "n1", "nope", null).getString("error"));
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertEquals(1, Host.replies().size());
    }

    @Test
    public void missingListenerFeatureShowsTheWebViewUpdateScreen() {
        FeatureFlags.features.remove("WEB_MESSAGE_LISTENER");
        try {
            MainActivity activity = Host.start("121.0").get();
            TextView screen = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            assertTrue(screen.getText().toString().contains("请先更新 Android System WebView 或 Chrome"));
        } finally {
            FeatureFlags.features.add("WEB_MESSAGE_LISTENER");
        }
    }
}
