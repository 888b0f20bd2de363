// Stand-in for Google Mobile Ads, which no registry here serves: no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** An empty view: the banner shows nothing. */
public class BaseAdView extends View {

    public BaseAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
