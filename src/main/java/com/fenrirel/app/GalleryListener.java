package com.fenrirel.app;

import android.net.Uri;

/**
 * img is null whenever isSuc is false; TAG echoes GalleryActivity.Tag.
 */
interface GalleryListener {
    /*
            Allow selected image to be sent to the calling form
        */
    void DoSelect(boolean isSuc, Object img, int TAG, Uri filePath);
}
