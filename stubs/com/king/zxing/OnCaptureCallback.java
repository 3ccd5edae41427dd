// Stand-in for the old QR-scanner library's result callback.
package com.king.zxing;

public interface OnCaptureCallback {
    /**
     * Called on the UI thread with the text of a decoded QR code; true means handled.
     */
    boolean onResultCallback(String result);
}
