/*
 * Stand-in for the uni-app runtime: the page instance a module belongs to. It only hands the
 * module the Android context (usually the host Activity).
 */
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
