/*
 * End-to-end check that launching the activity and asking for one rewarded ad ends in a successful
 * rewardBack message to the game.
 */
package bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenvero.gamebox.ad.AdUtils;
import com.fenvero.gamebox.ad.UnityLog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeActivityTest {

    @Test
    public void startThenOneRewardedAdReachesTheGame() throws Exception {
        BridgeActivity activity = Robolectric.buildActivity(BridgeActivity.class).setup().get();
        assertSame(activity, BridgeActivity.appActivity);

        AdUtils ad = AdUtils.getInstance();
        // AdUtils is a singleton that may keep state from earlier tests, so its loading flag,
        // cooldown and failure count are reset first to let the show go ahead.
        ad.isAdLoading = false;
        ad.showAdCdTime = 0;
        ad.mFailShowAdNum = 0;
        ad.showrewardAD("unit-1", "gold", "30");
        // The result arrives asynchronously, so the main looper is idled until the message shows
        // up, for ten seconds at the most.
        assertTrue(UnityLog.idleUntil(() -> UnityLog.last("rewardBack") != null));

        JSONObject back = UnityLog.last("rewardBack");
        assertEquals(0, back.getInt("failType"));
        assertEquals("pangle", back.getString("adnName"));
        assertEquals(13, back.getInt("ecpm"));
    }
}
