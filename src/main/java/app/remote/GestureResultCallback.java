package app.remote;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;

import com.dorlezo.android.RemoteInputService;

/**
 * A result clears gesturing only if its id is still the latest. A late result from an older
 * gesture leaves a newer one marked as running.
 */
public final class GestureResultCallback extends AccessibilityService.GestureResultCallback {
    public final RemoteInputService service;

    public final int gestureId;

    public GestureResultCallback(RemoteInputService service, int gestureId) {
        this.service = service;
        this.gestureId = gestureId;
    }

    @Override
    public final void onCancelled(GestureDescription gestureDescription) {
        if (gestureId == service.gestureId) service.gesturing = false;
    }

    @Override
    public final void onCompleted(GestureDescription gestureDescription) {
        if (gestureId == service.gestureId) service.gesturing = false;
    }
}
