// Stand-in for android-cropimage's com.android.camera.CropImageIntentBuilder: builds the intent that opens CropImage.
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds an explicit intent for {@link CropImage}: crop the source image to outputX by outputY and
 * save it as JPEG to saveUri.
 */
public class CropImageIntentBuilder {
    static final String EXTRA_OUTPUT_X = "outputX";
    static final String EXTRA_OUTPUT_Y = "outputY";

    private final int outputX;
    private final int outputY;
    private final Uri saveUri;
    private Uri sourceImage;

    public CropImageIntentBuilder(int outputX, int outputY, Uri saveUri) {
        this.outputX = outputX;
        this.outputY = outputY;
        this.saveUri = saveUri;
    }

    /** Colour of the crop frame. CropImage shows no frame, so it is not kept. */
    public CropImageIntentBuilder setOutlineColor(int color) {
        return this;
    }

    public CropImageIntentBuilder setSourceImage(Uri sourceImage) {
        this.sourceImage = sourceImage;
        return this;
    }

    public Intent getIntent(Context context) {
        Intent intent = new Intent(context, CropImage.class);
        intent.setData(sourceImage);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, saveUri);
        intent.putExtra(EXTRA_OUTPUT_X, outputX);
        intent.putExtra(EXTRA_OUTPUT_Y, outputY);
        return intent;
    }
}
