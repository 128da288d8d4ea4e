package com.dorlezo.android;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import app.remote.GestureDispatchTask;

import org.json.JSONObject;

/**
 * Performs the viewer's input as gestures while a sharing session is connected.
 */
public final class RemoteInputService extends AccessibilityService {
    public static volatile RemoteInputService instance;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final GestureDispatchTask cancelTask = new GestureDispatchTask(this, 0);
    public boolean pressed, gesturing;
    public int gestureId;
    public double releaseVelocity;
    public float startX = Float.NaN, startY = Float.NaN;

    @Override
    protected void onServiceConnected() {
        instance = this;
    }

    @Override
    public boolean onUnbind(android.content.Intent intent) {
        if (instance == this) instance = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
        resetState();
    }

    /** Drops any drag in progress and its pending end. */
    public void resetState() {
        mainHandler.removeCallbacks(cancelTask);
        pressed = false;
        gesturing = false;
        releaseVelocity = 0;
        startX = startY = Float.NaN;
        gestureId++;
    }

    /**
     * A viewer's message (on the main thread): pointer "down" at x, y, then "up", which ends as
     * GestureDispatchTask's swipe when it has a release velocity and as a tap at the down point
     * otherwise; or "text", added to the focused field.
     */
    public void perform(JSONObject message) {
        String action = "pointer".equals(message.optString("kind")) ? message.optString("action") : "";
        if ("text".equals(message.optString("kind"))) {
            AccessibilityNodeInfo field = focusedField(getRootInActiveWindow());
            if (field == null) return;
            Bundle arguments = new Bundle();
            arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                    (field.getText() == null || field.isShowingHintText() ? "" : field.getText()) + message.optString("text"));
            field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
        } else if ("down".equals(action)) {
            mainHandler.removeCallbacks(cancelTask);
            pressed = true;
            startX = (float) message.optDouble("x");
            startY = (float) message.optDouble("y");
        } else if ("up".equals(action) && pressed) {
            releaseVelocity = message.optDouble("velocity", 0);
            if (releaseVelocity != 0) cancelTask.run();
            else {
                pressed = false;
                swipeLine(new float[] {startX, startY, startX, startY}, 50);
            }
        }
    }

    private static AccessibilityNodeInfo focusedField(AccessibilityNodeInfo node) {
        if (node == null || node.isFocused() && node.isEditable()) return node;
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo found = focusedField(node.getChild(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Dispatches the stroke x0, y0 to x1, y1; a null path dispatches nothing. */
    public void swipeLine(float[] path, long durationMs) {
        if (path == null) return;
        Path stroke = new Path();
        stroke.moveTo(path[0], path[1]);
        stroke.lineTo(path[2], path[3]);
        gesturing = true;
        int id = ++gestureId;
        GestureDescription gesture = new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(stroke, 0, durationMs)).build();
        if (!dispatchGesture(gesture, new app.remote.GestureResultCallback(this, id), mainHandler) && id == gestureId) gesturing = false;
    }
}
