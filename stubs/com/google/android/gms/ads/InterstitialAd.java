// Stand-in for the ad service's InterstitialAd (play-services-ads, not served here), with the names its
// callers use: field a.e.B() = still loading.
// A load completes on the main looper and makes the ad count as loaded (blank); showing a loaded ad
// records that it was shown and uses it up. No network, no content.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

public final class InterstitialAd {
    /** The loading state as the callers read it: a.e is null until the first load. */
    public static final class Delegate {
        public Manager e;
        boolean loaded;
    }

    public static final class Manager {
        boolean loading;

        public boolean B() throws RemoteException {
            return loading;
        }
    }

    public final Delegate a = new Delegate();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;
    /** The requests loaded so far, and how often a loaded ad was shown. */
    public int loadCount;
    public int shownCount;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        if (a.e == null) a.e = new Manager();
        a.e.loading = true;
        a.loaded = false;
        loadCount++;
        handler.post(() -> {
            a.e.loading = false;
            a.loaded = true;
        });
    }

    public boolean isLoaded() {
        return a.loaded;
    }

    public void show() {
        if (a.loaded) {
            a.loaded = false;
            shownCount++;
        }
    }
}
