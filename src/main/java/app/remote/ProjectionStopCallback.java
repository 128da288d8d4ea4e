package app.remote;

import android.media.projection.MediaProjection;

import com.dorlezo.android.HostService;

public final class ProjectionStopCallback extends MediaProjection.Callback {
    public final HostService service;

    public ProjectionStopCallback(HostService service) {
        this.service = service;
    }

    @Override
    public final void onStop() {
        // Runs when the system ends the projection, and only notifies the user through the host.
        service.notifyUser("安卓系统已停止屏幕共享，请重新发起协助");
    }
}
