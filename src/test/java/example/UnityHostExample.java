package example;

import static org.robolectric.Shadows.shadowOf;

import bridge.BridgeActivity;

import com.fenvero.gamebox.ad.AdUtils;
import com.fenvero.gamebox.ad.DownLoadApkUtils;
import com.fenvero.gamebox.ad.UnityLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Unity game's part: launches the app, asks for one rewarded ad, optionally downloads
 * an APK, and checks whether a package is installed. Run it by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void playTheGame() throws Exception {
        // Sends every log line, including the messages to the game, to standard output.
        ShadowLog.stream = System.out;
        BridgeActivity activity = Robolectric.buildActivity(BridgeActivity.class).setup().get();

        String server = System.getProperty("server", "http://127.0.0.1:8080");
        AdUtils.getInstance().publicParams = "{\"publicParams\":{\"platform\":\"android\",\"onlyId\":\"1001\","
                + "\"server\":{\"game\":\"" + server + "\"}}}";
        AdUtils.getInstance().showrewardAD(System.getProperty("adId", "unit-1"), "gold", "30");

        final String url = System.getProperty("apk.url");
        String md5 = System.getProperty("apk.md5");
        // Both url and md5 are needed; if either is missing, the download is skipped.
        if (url != null && md5 != null) {
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
            DownLoadApkUtils.getInstance().changeIsCallBack(true);
            DownLoadApkUtils.getInstance().downloadApk(url, md5);
        }
        // Defaults to this app's own package, which reports install 1.
        DownLoadApkUtils.getInstance().checkInstall(System.getProperty("pkg", activity.getPackageName()));

        // Waits for the reward result and, when a download was asked for, for its state to reach 2
        // or more, complete or failed.
        UnityLog.idleUntil(() -> UnityLog.last("rewardBack") != null && (url == null || UnityLog.downloadStep(url) >= 2));
        // the reports to the game server go out 200 ms after the show and the reward
        long end = System.currentTimeMillis() + 1500;
        UnityLog.idleUntil(() -> System.currentTimeMillis() > end);
    }
}
