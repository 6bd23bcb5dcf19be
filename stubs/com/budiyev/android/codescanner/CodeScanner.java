// Stand-in for CodeScanner of the code-scanner library (com.budiyev.android.codescanner): reads the
// device camera's preview frames (android.hardware.Camera, NV21) and decodes each with ZXing,
// handing every decoded barcode to the decode callback.
package com.budiyev.android.codescanner;

import android.app.Activity;
import android.hardware.Camera;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class CodeScanner {

    private final MultiFormatReader reader = new MultiFormatReader();
    private DecodeCallback decodeCallback;
    private Camera camera;

    public CodeScanner(Activity activity, CodeScannerView view) {
    }

    public void setDecodeCallback(DecodeCallback callback) {
        decodeCallback = callback;
    }

    /**
     * Opens the camera, if it is not open yet, and starts its preview.
     */
    public void startPreview() {
        if (camera == null) {
            camera = Camera.open();
            Camera.Size size = camera.getParameters().getPreviewSize();
            camera.setPreviewCallback((data, cam) -> decode(data, size.width, size.height));
        }
        camera.startPreview();
    }

    public void releaseResources() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void decode(byte[] frame, int width, int height) {
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false))));
        } catch (NotFoundException e) {
            return;
        } finally {
            reader.reset();
        }
        if (decodeCallback != null)
            decodeCallback.onDecoded(result);
    }
}
