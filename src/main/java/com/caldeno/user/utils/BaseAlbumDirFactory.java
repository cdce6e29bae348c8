/*
 * Places albums inside the camera folder of the external storage root.
 */
package com.caldeno.user.utils;

import android.os.Environment;

import java.io.File;

public final class BaseAlbumDirFactory extends AlbumStorageDirFactory {

    // Standard storage location for digital camera files
    private static final String CAMERA_DIR = "/dcim/";

    /**
     * Joins root path, folder and name as plain text, so album "trip" yields <root>/dcim/trip.
     */
    @Override
    public File getAlbumStorageDir(String albumName) {
        return new File(Environment.getExternalStorageDirectory()
                + CAMERA_DIR + albumName);
    }

}
