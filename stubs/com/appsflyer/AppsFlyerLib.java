// Stand-in for the AppsFlyer attribution SDK, not the real SDK.
package com.appsflyer;

import android.content.Context;

/**
 * Records each start: how many there were and the package name of the app that started it.
 */
public final class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private int startCount;
    private String startedPackageName;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public synchronized void start(Context context) {
        startCount++;
        startedPackageName = context.getPackageName();
    }

    public synchronized int getStartCount() {
        return startCount;
    }

    /** Package name passed with the last start, null before any start. */
    public synchronized String getStartedPackageName() {
        return startedPackageName;
    }
}
