package com.j.android.ezt.core.utils;

import android.content.Context;

import java.io.File;

public class FileIOUtils {
    // The folder that fetched torrents and streamed files are written to.
    public static File getStreamDir(Context context) {
        // Uses the internal cache when external storage is unavailable. The "stream" folder itself
        // is not created here.
        File cache = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        return new File(cache, "stream");
    }
}
