// Stand-in for the app's analytics reporter: no analytics service exists here, so events go to the log.
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class EventReporter {
    private static final EventReporter instance = new EventReporter();

    public static EventReporter getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i("EventReporter", name + " " + params);
    }
}
