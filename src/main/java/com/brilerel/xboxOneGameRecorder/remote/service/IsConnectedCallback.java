package com.brilerel.xboxOneGameRecorder.remote.service;

/**
 * Told once whether a connection attempt of XboxController succeeded; may run off the UI thread.
 */
public interface IsConnectedCallback {
    void onComplete(boolean isConnected);
}
