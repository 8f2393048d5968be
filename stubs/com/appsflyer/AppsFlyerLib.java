// Stand-in for the AppsFlyer attribution SDK, not the real SDK.
package com.appsflyer;

import android.content.Context;

/**
 * Records how many times it was started.
 */
public final class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private int startCount;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public synchronized void start(Context context) {
        startCount++;
    }

    public synchronized int getStartCount() {
        return startCount;
    }
}
