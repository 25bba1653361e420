/*
 * Declares a native static entry point taking a byte buffer and its size.
 */
package com.pelvino.tritonsdk;

final class MocaAudioRecordCallback {
    protected static native void recordCallback(byte[] buffer, int size);
}
