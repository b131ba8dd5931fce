/*
 * Writes each Bitmap it is given as a numbered PNG in the app's files directory, using the Context
 * kept by IOTCameraProvider.
 */
package com.tutk.tutk.kalay.utils;

import android.graphics.Bitmap;

import com.tutk.utils.IOTCameraProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves decoded pictures of the live stream to the app's files, each as a PNG.
 */
public class SavaDataUtils {
    private static OutputStream stream;
    private static int count;

    /**
     * Synchronized with closeStream, so two saves never share the stream or the same count. Names
     * run frame_0.png, frame_1.png, … from the count, which starts at 0 each time the class is
     * loaded.
     */
    public static synchronized void saveBitmapWithRgb(Bitmap bitmap) {
        File file = new File(IOTCameraProvider.context.getFilesDir(), "frame_" + (count++) + ".png");
        try {
            stream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the stream whether or not compression failed.
            closeStream();
        }
    }

    public static synchronized void closeStream() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            stream = null;
        }
    }
}
