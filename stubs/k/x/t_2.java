// Stand-in for the ad service's internal logger (play-services-ads, not served here): writes to the Android log.
package k.x;

import android.util.Log;

public final class t_2 {
    private t_2() {
    }

    public static void s2(String message, Throwable error) {
        Log.w("Ads", message, error);
    }
}
