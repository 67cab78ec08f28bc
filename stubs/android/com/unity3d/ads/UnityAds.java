// Stand-in for the Unity Ads SDK (not served here): no ad network exists here, so no ad ever loads.
package com.unity3d.ads;

import android.app.Activity;
import android.util.Log;

public class UnityAds {
    public enum FinishState {ERROR, SKIPPED, COMPLETED}

    public enum UnityAdsError {NOT_INITIALIZED, INITIALIZE_FAILED}

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener) {
        // The listener is never called here, unlike the SDK, which reports readiness and errors
        // through it.
        Log.i("UnityAds", "no ad network here: " + gameId);
    }
}
