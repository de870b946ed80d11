/*
 * Static helpers that report the CPU family from the os.arch property, the app's version string
 * and its internal files directory.
 */
package com.nortatia.puzzleagain.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Generic device information
 */
public class DeviceInfo {

    public static String getArch() {
        return parseArch(System.getProperty("os.arch"));
    }

    public static String getAppVersion(Context context) {
        String result = "";

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // For example, versionName 1.2 and versionCode 12 give "1.2-12", and if the package
            // lookup fails the empty string is returned.
            result = packageInfo.versionName + "-" + packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String parseArch(String str) {
        String result = "unknown";

        if (str.length() > 0) {
            // Only the lowercased first character is checked: "x86" and "i686" give intel, 'a'
            // gives arm except for exactly "amd64", which gives intel, 'm' gives mips, and empty
            // or other input stays unknown.
            switch (str.toLowerCase().charAt(0)) {
            case 'i':
            case 'x':
                result = "intel";
                break;
            case 'a':
                // aarch, amd64
                result = str.equals("amd64") ? "intel" : "arm";
                break;
            case 'm':
                result = "mips";
                break;
            }
        }

        return result;
    }

    /**
     * Returns the absolute file path of the app's internal files directory.
     *
     * @return Absolute file path
     */
    public static String getFilesDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }
}
