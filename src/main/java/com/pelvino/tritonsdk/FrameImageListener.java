/*
 * Takes each image from an ImageReader and, while the preview has a listener, converts it to NV21
 * bytes. Each result is queued as a Frame on preview.frames under that list's lock, and notify
 * then wakes one waiting thread. The image is closed either way.
 */
package com.pelvino.tritonsdk;

import android.media.Image;
import android.media.ImageReader;

class FrameImageListener implements ImageReader.OnImageAvailableListener{

    CameraPreview preview;

    @Override
    public void onImageAvailable(ImageReader reader) {
        Image image = null;
        try {
            image = reader.acquireNextImage();
            if (preview.listener != null && image != null) {
                synchronized (preview.frames) {

                    // drop every other queued frame when the backlog grows too large
                    if (preview.frames.size() > 15) {
                        // Removing from the end in steps of two halves the queue: 16 frames lose
                        // indexes 15, 13, ..., 1 and keep 8.
                        for (int i = preview.frames.size() - 1; i >= 0; i -= 2) {
                            preview.frames.remove(i);
                        }
                    }
                    byte[] data = YuvConverter.imageToYuvBytes(image);
                    data = YuvConverter.yv12ToNv21(data, preview.maxWidth, preview.maxHeight);
                    preview.frames.add(new CameraPreview.Frame(data, image.getWidth(), image.getHeight()));
                    preview.frames.notify();
                }
            }
            if (image != null) {
                image.close();
            }
        }finally {
            if(image != null) {
                image.close();
            }
        }
    }
}
