// Stand-in for the Google VR SDK video widget (com.google.vr:sdk-videowidget, not on Maven
// Central): the callbacks VrVideoView reports. See VrVideoView.
package com.google.vr.sdk.widgets.video;

/**
 * Callbacks of {@link VrVideoView}; every one does nothing unless overridden.
 */
public class VrVideoEventListener {

    public void onLoadSuccess() {
    }

    public void onLoadError(String errorMessage) {
    }

    public void onClick() {
    }

    public void onDisplayModeChanged(int newDisplayMode) {
    }

    public void onNewFrame() {
    }

    public void onCompletion() {
    }
}
