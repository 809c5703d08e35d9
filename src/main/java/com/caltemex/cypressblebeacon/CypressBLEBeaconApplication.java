/*
 * Application subclass whose onCreate only calls the framework's; the static getRefWatcher returns
 * null for every context.
 */
package com.caltemex.cypressblebeacon;

import android.app.Application;
import android.content.Context;

import com.squareup.leakcanary.RefWatcher;

public class CypressBLEBeaconApplication extends Application{
    private RefWatcher mRefWatcher = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public static RefWatcher getRefWatcher(Context context) {
        return null;
    }
}
