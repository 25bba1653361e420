/*
 * Asks the system media scanner to index one file: the constructor connects at once, the connected
 * callback requests a scan of the file's absolute path, and the completion callback disconnects,
 * so creating an instance is all a caller does.
 */
package com.pelvino.triton.apputils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

class MediaScanHelper implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection mediaScannerConnection;
    private File file;

    public MediaScanHelper(Context context, File imagePath) {
        this.file = imagePath;
        mediaScannerConnection = new MediaScannerConnection(context, this);
        mediaScannerConnection.connect();
    }


    @Override
    public void onMediaScannerConnected() {
        // A null MIME type makes the scanner infer the type from the file extension.
        mediaScannerConnection.scanFile(file.getAbsolutePath(), null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        mediaScannerConnection.disconnect();
    }
}
