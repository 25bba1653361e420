/*
 * Declares the native hook that the playback loop calls to fill each 640-byte frame.
 */
package com.pelvino.tritonsdk;

final class MocaAudioPlayCallback {
    protected static native void playCallback(byte[] buffer, int size);
}
