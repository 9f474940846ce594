// Stand-in for the GroMore ad SDK (see README): only the members this module calls.
// initialize loads the config on the main looper; callbacks registered before that fire then.
package com.bytedance.msdk.api.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GMMediationAdSdk {
    private static boolean configLoaded = false;
    private static final List<GMSettingConfigCallback> callbacks = new ArrayList<>();

    public static void initialize(Context context, GMAdConfig config) {
        // Unlike the real SDK, this stub ignores the context and config and always marks the
        // config loaded, calling each registered callback once.
        new Handler(Looper.getMainLooper()).post(() -> {
            configLoaded = true;
            for (GMSettingConfigCallback callback : new ArrayList<>(callbacks)) {
                callback.configLoad();
            }
        });
    }

    public static void requestPermissionIfNecessary(Context context) {
    }

    public static boolean configLoadSuccess() {
        return configLoaded;
    }

    public static void registerConfigCallback(GMSettingConfigCallback callback) {
        callbacks.add(callback);
    }

    public static void unregisterConfigCallback(GMSettingConfigCallback callback) {
        callbacks.remove(callback);
    }
}
