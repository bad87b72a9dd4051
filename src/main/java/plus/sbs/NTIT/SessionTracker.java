package plus.sbs.NTIT;

import android.app.Activity;

/**
 * Fills the activity's Reports tab.
 */
public class SessionTracker {

    public SessionTracker(Activity activity, String userKey) {
    }
}
