/*
 * Built from an activity; it holds no fields and defines no other members.
 */
package unnamed;

import android.app.Activity;

public class ActivityHelper {
    public ActivityHelper(Activity activity) {
    }
}
