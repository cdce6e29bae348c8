/*
 * Base type for mapping an album name to the directory File that holds it.
 */
package com.caldeno.user.utils;

import java.io.File;

public abstract class AlbumStorageDirFactory {
    public abstract File getAlbumStorageDir(String albumName);
}
