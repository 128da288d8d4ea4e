package com.dorlezo.android;

import android.content.Context;
import android.content.pm.PackageManager;

public abstract class UpdateReceiver {
    /** The installed app's version code, or 0 when the package manager does not know it. */
    public static long currentVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException missing) {
            return 0;
        }
    }
}
