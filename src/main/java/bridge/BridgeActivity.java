/*
 * Entry activity: it publishes itself through a static field, then sets up the ad SDK, the APK
 * downloader and three device and package checks, in that order. showToast lets any thread post a
 * short toast.
 */
package bridge;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.fenvero.gamebox.ad.AdUtils;
import com.fenvero.gamebox.ad.DebugDetector;
import com.fenvero.gamebox.ad.DownLoadApkUtils;
import com.fenvero.gamebox.ad.SecureUtil;

/**
 * The app's start: the activity that hosts the Unity player and joins the ad, download and
 * security module.
 */
public class BridgeActivity extends Activity {

    public static Activity appActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first, even before super.onCreate, so code reached from the calls below can already
        // use appActivity; each newly created instance replaces the last one.
        appActivity = this;
        super.onCreate(savedInstanceState);
        AdUtils.getInstance().initSdk(getApplicationContext(), this);
        DownLoadApkUtils.getInstance().init(this);
        DebugDetector.detectDebugging();
        SecureUtil.checkUserPhoneState(this);
        SecureUtil.verifyApk();
    }

    public static void showToast(final Activity activity, final String msg) {
        // Toasts must be shown on the main thread, so callers on worker threads are routed through
        // runOnUiThread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
