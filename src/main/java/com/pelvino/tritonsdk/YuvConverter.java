package com.pelvino.tritonsdk;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * This class converts an android.media.Image to a YUV byte array.
 */
class YuvConverter {
    public static byte[] imageToYuvBytes(Image image) {
        Rect crop = image.getCropRect();
        int format = image.getFormat();
        int width = crop.width();
        int height = crop.height();
        Image.Plane[] planes = image.getPlanes();
        int imageSize = width * height;

        byte[] data = new byte[imageSize * ImageFormat.getBitsPerPixel(format) / 8];

        byte[] rowData = new byte[planes[0].getRowStride()];

        // loop via planes of YUV
        int offset =  0;
        for (int i = 0; i < planes.length; i++) {
            switch (i) {
                case 0:
                    offset = 0;
                    break;
                case 1:
                    offset = imageSize;
                    break;
                case 2:
                    offset = (int)(imageSize * 1.25);
                    break;
            }

            ByteBuffer buffer = planes[i].getBuffer();
            int rowStride = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();

            int shift = (i == 0) ? 0 : 1;
            int w = width >> shift;
            int h = height >> shift;
            buffer.position((crop.top >> shift) * rowStride + (crop.left >> shift) * pixelStride);
            for (int row = 0; row < h; row++) {
                int length;
                if (pixelStride == 1) {
                    // special case: we can read w bytes at a time
                    length = w;
                    buffer.get(data, offset, length);

                    // advance buffer the remainder of the row stride
                    if (row < h - 1) {
                        buffer.position(buffer.position() + rowStride - length);
                    }
                    offset += length;
                } else {
                    // general case: we have to read pixel by pixel
                    length = (w - 1) * pixelStride + 1;
                    buffer.get(rowData, 0, length);

                    int resultOffset = offset;
                    for (int col = 0; col < w; col ++) {
                        data[resultOffset] = rowData[col * pixelStride];
                        resultOffset ++;
                    }

                    // advance buffer the remainder of the row stride
                    if (row < h - 1) {
                        buffer.position(buffer.position() + rowStride - length);
                    }
                    offset = resultOffset;
                }
            }
        }

        return data;
    }

    public static byte[] yv12ToNv21(byte[] yv12, int width, int height) {
        byte[] nv21 = new byte[yv12.length];
        int size = width * height;
        int quarter = size / 4;
        int vPosition = size + quarter; // This is where V starts
        int uPosition = size; // This is where U starts


        // Copy Y values
        System.arraycopy(yv12, 0, nv21, 0, size);

        // Copy the interleaved VU values
        for (int i = 0; i < quarter; i++) {
            nv21[size + i*2] = yv12[vPosition+i]; // For NV21, V first
            nv21[size + i*2 + 1] = yv12[uPosition+i]; // then U
        }

        return nv21;
    }
}
