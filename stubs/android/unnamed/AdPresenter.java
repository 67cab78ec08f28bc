// Stand-in for the app's ad presenter: no ad network exists here, so no ad is ever shown.
package unnamed;

import android.app.Activity;
import android.util.Log;

public class AdPresenter {
    public AdPresenter(InterstitialAdHolder interstitialAd, Activity activity, String placement, EventReporter reporter) {
    }

    public void show(Runnable afterAd) {
        Log.i("AdPresenter", "no ad to show");
    }
}
