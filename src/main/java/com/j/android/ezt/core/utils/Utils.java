/*
 * Small static helpers for screens: checking whether the night theme is on, coloring the status
 * bar and a snackbar with the dark primary color, and resolving a content uri to a file path
 * through the content resolver.
 */
package com.j.android.ezt.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;

import com.jhp.a.ts.R;

public class Utils {
    public static boolean isDarkTheme(Context context) {
        // The mask keeps only the night bits of uiMode, so UI_MODE_NIGHT_UNDEFINED counts as not
        // dark.
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    public static void showColoredStatusBar_KitKat(Activity activity) {
        // setStatusBarColor exists only from API 21; on older versions the call is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    // The file path behind a content uri, from its _data column; null when it has none.
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        // try-with-resources closes the cursor and also accepts a null one.
        try (Cursor cursor = context.getContentResolver().query(contentUri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
            return null;
        }
    }

    public static void defaultSnackbar(Snackbar snackbar, Context context) {
        snackbar.getView().setBackgroundColor(context.getResources().getColor(R.color.colorPrimaryDark));
    }
}
