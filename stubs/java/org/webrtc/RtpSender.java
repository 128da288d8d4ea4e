package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;

/** Stand-in for WebRTC's native engine: a sender with one encoding and the settings it was given. */
public class RtpSender {
    private RtpParameters parameters = new RtpParameters("0", null, null, new ArrayList<>(),
            new ArrayList<>(Collections.singletonList(new RtpParameters.Encoding(null, true, null))), new ArrayList<>());

    public RtpParameters getParameters() {
        return parameters;
    }

    public boolean setParameters(RtpParameters parameters) {
        this.parameters = parameters;
        return true;
    }
}
