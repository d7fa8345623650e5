/*
 * Kotlin function object that, given an AdRequest, asks InterstitialAdHelper to show an
 * interstitial for the owning Activity. It passes whether 15 minutes have passed since the last
 * interstitial click recorded by AppHelper. Both which values 0 and 1 make the same call; any
 * other value throws NullPointerException.
 */
package unnamed;

import android.app.Activity;

import app.ads.consent.InterstitialAdHelper;

import com.google.android.gms.ads.AdRequest;
import com.qualedex.record.zoom.utils.AppHelper;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * One-argument function on an AdRequest whose branch is chosen by which.
 */
public final class AdLoadLambda extends Lambda<Unit> implements Function1<AdRequest, Unit> {
    public final Activity owner;
    public final int which;

    @Override
    public final Unit invoke(AdRequest request) {
        int i = this.which;
        if (i != 0) {
            if (i == 1) {
                InterstitialAdHelper.INSTANCE.showInterstitial(this.owner, request, AppHelper.hasMinutesPassed(AppHelper.getLastInterstitialClick(this.owner), 15), false);
                return Unit.INSTANCE;
            }
            throw null;
        }
        InterstitialAdHelper.INSTANCE.showInterstitial(this.owner, request, AppHelper.hasMinutesPassed(AppHelper.getLastInterstitialClick(this.owner), 15), false);
        return Unit.INSTANCE;
    }

    public AdLoadLambda(int i, Activity obj) {
        // The 1 passed to Lambda is the function's arity, matching Function1.
        super(1);
        this.which = i;
        this.owner = obj;
    }
}
