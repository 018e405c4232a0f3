/*
 * Reads this app's PackageInfo from the package manager on every call and returns its version name
 * or version code.
 */
package com.valtavo.app.config;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.valtavo.app.VpnApplication;

/**
 * The manifest's versionName and versionCode, sent with every API request.
 */
public class BuildInfo {

    public static String getVersion() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionName : "";
    }

    public static int getBuildNumber() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionCode : 0;
    }

    /**
     * Null when the package manager does not know the package name, in which case getVersion
     * returns "" and getBuildNumber returns 0.
     */
    static PackageInfo getPackageInfo() {
        VpnApplication app = VpnApplication.getInstance();
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
