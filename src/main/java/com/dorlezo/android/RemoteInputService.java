package com.dorlezo.android;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import app.remote.GestureDispatchTask;

/**
 * Performs the viewer's input as gestures while a sharing session is connected.
 */
public final class RemoteInputService extends AccessibilityService {
    public static volatile RemoteInputService instance;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final GestureDispatchTask cancelTask = new GestureDispatchTask(this, 0);
    public boolean pressed, gesturing;
    public int gestureId;
    public double gestureTime;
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
        gestureTime = 0;
        startX = startY = Float.NaN;
        gestureId++;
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
