/*
 * Picks a country code from the telephony service with fallbacks, and collects string event
 * parameters into one Bundle through a chaining builder whose getParams hands back that same
 * Bundle.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class TrackingHelper {
    // The network's country, else the SIM's, else the locale's.
    public static String getCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            String country = tm.getNetworkCountryIso();
            if (country == null || country.isEmpty()) {
                country = tm.getSimCountryIso();
            }
            if (country != null && !country.isEmpty()) {
                return country;
            }
        }
        // Reached when there is no TelephonyManager or both of its codes are null or empty. The
        // locale gives an upper-case code such as "US", while the telephony codes are lower case.
        return Locale.getDefault().getCountry();
    }

    public static class EventBuilder {
        private final Bundle params = new Bundle();

        public EventBuilder(Context context, EventReporter reporter) {
        }

        public EventBuilder put(String key, String value) {
            params.putString(key, value);
            return this;
        }

        public EventBuilder build() {
            return this;
        }

        public Bundle getParams() {
            return params;
        }
    }
}
