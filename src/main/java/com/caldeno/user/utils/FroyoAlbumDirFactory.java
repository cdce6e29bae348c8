/*
 * Places albums in a named subfolder of the shared public Pictures directory, using File's
 * parent-and-child constructor rather than joining strings.
 */
package com.caldeno.user.utils;

import android.os.Environment;

import java.io.File;

public final class FroyoAlbumDirFactory extends AlbumStorageDirFactory {
    @Override
    public File getAlbumStorageDir(String albumName) {
        return new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
    }
}
