// Stand-in for android-cropimage's com.android.camera.CropImage activity: crops without a UI.
package com.android.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes the centre of the source image at the aspect of outputX:outputY, scales it to
 * outputX by outputY, writes it as JPEG to the output URI and finishes with RESULT_OK
 * (RESULT_CANCELED when the image cannot be read or written). It has no layout.
 */
public class CropImage extends Activity {
    private static final String TAG = "CropImage";

    /**
     * The library's CropImage opens a screen where the user moves and resizes the crop frame
     * before saving. Here onCreate crops and finishes at once, so the calling activity gets its
     * result with no user step.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getData();
        Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        int outputX = getIntent().getIntExtra(CropImageIntentBuilder.EXTRA_OUTPUT_X, 0);
        int outputY = getIntent().getIntExtra(CropImageIntentBuilder.EXTRA_OUTPUT_Y, 0);

        boolean saved = false;
        if (source != null && output != null && outputX > 0 && outputY > 0) {
            try {
                saved = crop(source, output, outputX, outputY);
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Could not crop " + source, e);
            }
        }
        setResult(saved ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    private boolean crop(Uri source, Uri output, int outputX, int outputY) throws IOException {
        Bitmap image;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            image = BitmapFactory.decodeStream(in);
        }
        if (image == null) return false;

        int width = image.getWidth();
        int height = image.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        if ((long) width * outputY > (long) height * outputX) {
            cropWidth = (int) ((long) height * outputX / outputY);
        } else {
            cropHeight = (int) ((long) width * outputY / outputX);
        }
        int left = (width - cropWidth) / 2;
        int top = (height - cropHeight) / 2;

        Bitmap cropped = Bitmap.createBitmap(outputX, outputY, Bitmap.Config.ARGB_8888);
        new Canvas(cropped).drawBitmap(image, new Rect(left, top, left + cropWidth, top + cropHeight),
                new Rect(0, 0, outputX, outputY), new Paint(Paint.FILTER_BITMAP_FLAG));
        image.recycle();

        try (OutputStream out = getContentResolver().openOutputStream(output)) {
            return out != null && cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            cropped.recycle();
        }
    }
}
