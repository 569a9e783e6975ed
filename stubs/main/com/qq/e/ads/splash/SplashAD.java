// Stand-in for the splash ad of an ad service's SDK, which no registry serves: it has no ad to show
// and tells the listener so, as the app sees it when the service has none.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

public class SplashAD {
    public SplashAD(Activity activity, ViewGroup container, String appId, String posId, SplashADListener listener) {
        listener.onNoAD(new AdError());
    }
}
