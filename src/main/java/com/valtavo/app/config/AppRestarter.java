package com.valtavo.app.config;

import android.app.Activity;
import android.content.Intent;

public class AppRestarter {

    /**
     * Relaunches the app's launcher screen in a new task and closes the current one.
     */
    public static void restart(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
        activity.finish();
    }
}
