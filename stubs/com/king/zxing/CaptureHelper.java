// Stand-in for the old QR-scanner library's CaptureHelper: decodes android.hardware.Camera preview
// frames with zxing and hands QR texts to the OnCaptureCallback.
package com.king.zxing;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

public class CaptureHelper implements Camera.PreviewCallback {
    private final QRCodeReader reader = new QRCodeReader();
    private Camera camera;
    private OnCaptureCallback onCaptureCallback;
    private boolean continuousScan;
    private boolean resumed;

    public CaptureHelper continuousScan(boolean continuousScan) {
        this.continuousScan = continuousScan;
        return this;
    }

    public CaptureHelper setOnCaptureCallback(OnCaptureCallback onCaptureCallback) {
        this.onCaptureCallback = onCaptureCallback;
        openCamera();
        return this;
    }

    public void onResume() {
        resumed = true;
        openCamera();
    }

    public void onPause() {
        resumed = false;
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Opens the camera once the activity is resumed and a callback is set. Frames then arrive on
     * this (the UI) thread.
     */
    private void openCamera() {
        if (!resumed || onCaptureCallback == null || camera != null) return;
        camera = Camera.open();
        try {
            // No preview view: the frames go to an off-screen texture.
            camera.setPreviewTexture(new SurfaceTexture(0));
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        String text;
        try {
            text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return;
        } finally {
            reader.reset();
        }
        if (!continuousScan) {
            camera.setPreviewCallback(null);
        }
        onCaptureCallback.onResultCallback(text);
    }
}
