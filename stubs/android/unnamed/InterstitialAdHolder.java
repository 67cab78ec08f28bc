// Stand-in for the app's interstitial ad wrapper: no ad network exists here, so it holds no ad.
package unnamed;

public class InterstitialAdHolder {
}
