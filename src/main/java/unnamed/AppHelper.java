/*
 * Static helpers: a background task that posts a message and a key to the back end's log endpoint,
 * exception logging to Logcat, an install-source check, scheme normalization for uris, and a
 * per-install id that stays the same across launches.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.j.android.ezt.MainApplication;

import java.util.UUID;

public class AppHelper {
    public static final String LOG_KEY = "444000";

    // Sends {message, key} to the back end's log.
    public static class LogTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            try {
                // execute runs the call on this background thread, and the reply is not read. The
                // task expects two params; fewer throw ArrayIndexOutOfBoundsException, which the
                // catch logs as well.
                MainApplication.getInstance().getApiService().log(params[0], params[1]).execute();
            } catch (Exception e) {
                logException(e);
            }
            return null;
        }
    }

    public static void logException(Exception e) {
        Log.e("AppHelper", "error", e);
    }

    public static class Util {
        // The app runs only when it was installed from the Play Store.
        public static boolean isAppAllowed(Context context) {
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            // A sideloaded app has a null installer, which gives false.
            return "com.android.vending".equals(installer);
        }

        public static Uri normalizeUri(Uri uri) {
            // normalizeScheme lower-cases the scheme, so MAGNET:?xt=... becomes magnet:?xt=... and
            // scheme checks such as TorrentFetcher's equals still match; null passes through.
            return uri == null ? null : uri.normalizeScheme();
        }

        public static InterstitialAdHolder createInterstitial(Activity activity, String adUnitId) {
            return new InterstitialAdHolder();
        }

        // No ad service here: a per-install id, kept in the preferences.
        public static synchronized String getAdvertisingId(Context context) {
            SharedPreferences pref = context.getSharedPreferences("ads", 0);
            String id = pref.getString("adid", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                pref.edit().putString("adid", id).apply();
            }
            return id;
        }
    }
}
