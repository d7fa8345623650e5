// Stand-in for the ad service's AdListener (play-services-ads, not served here). onAdClicked() is the click
// callback that the project's listeners override; the stand-in ads call it when their view is clicked.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {
    }
}
