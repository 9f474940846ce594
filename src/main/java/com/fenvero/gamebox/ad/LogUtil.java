/*
 * Wraps android.util.Log so that every level stays silent unless mIsOpenLog is set. The flag
 * starts false and is package-private, so only code in this package can turn logging on.
 */
package com.fenvero.gamebox.ad;

import android.util.Log;

public class LogUtil {
    static boolean mIsOpenLog = false;

    public static void i(String tag, String msg) {

        if(!mIsOpenLog) {
            return;
        }

        Log.i(tag, msg);
    }

    public static void v(String tag, String msg) {

        if(!mIsOpenLog) {
            return;
        }

        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if(!mIsOpenLog) {
            return;
        }

        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        if(!mIsOpenLog) {
            return;
        }
        Log.e(tag, msg);
    }
}
