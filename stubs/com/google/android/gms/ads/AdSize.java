// Stand-in for Google Mobile Ads, which no registry here serves: no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // Ignores context and width, unlike the library's computed size.
        return new AdSize();
    }
}
