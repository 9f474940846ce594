/*
 * Judges from build properties alone whether the app runs on an emulator; the context argument is
 * never read.
 */
package com.fenvero.gamebox.ad;

import android.content.Context;
import android.os.Build;

public class EmulatorUtils {

    /**
     * True when the Build fields show an emulator.
     */
    public static boolean checkIsEmulator(Context context) {
        // Any one marker is enough: for example, a fingerprint starting with generic or a product
        // containing sdk returns true.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.contains("sdk")
                || Build.PRODUCT.contains("emulator")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
    }
}
