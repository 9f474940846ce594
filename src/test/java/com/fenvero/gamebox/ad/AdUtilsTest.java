/*
 * Drives the rewarded-ad flow of AdUtils against a local HTTP server that records each report's
 * path and body. Each test asks for one show, then plays SDK callbacks through the adBackInterface
 * field, reading what reached the game from rewardBack messages and what reached the server from
 * the recorded list. The singleton's gates are reset before each test so state left by an earlier
 * test cannot block a show.
 */
package com.fenvero.gamebox.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bridge.BridgeActivity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdUtilsTest {

    private final AdUtils ad = AdUtils.getInstance();
    /**
     * Written from the server's handler thread and read from the test thread, hence a
     * copy-on-write list.
     */
    private final List<String[]> reports = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void launch() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reports.add(new String[] {exchange.getRequestURI().getPath(), body});
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        Robolectric.buildActivity(BridgeActivity.class).setup();
        // Points the game server entry of the public params at the local server, so every report
        // lands in reports.
        ad.publicParams = "{\"publicParams\":{\"platform\":\"android\",\"onlyId\":\"7\",\"server\":{\"game\":\"http://127.0.0.1:"
                + server.getAddress().getPort() + "\"}}}";
        ad.isAdLoading = false;
        ad.showAdCdTime = 0;
        ad.mFailShowAdNum = 0;
        ad.mFailShowDownConfTime = 0;
    }

    @After
    public void stop() throws InterruptedException {
        // Stopping only after that keeps the late report from being sent to a closed port.
        Thread.sleep(300); // the show report leaves 200 ms after the show
        server.stop(0);
    }

    @Test
    public void refusesWhileLoadingAndInsideTheCooldown() {
        // The first call starts loading, so the second is refused with the loading toast and
        // nothing is sent to the game.
        ad.showrewardAD("unit-1", "gold", "30");
        ad.showrewardAD("unit-1", "gold", "30");
        assertEquals("广告加载中...", ShadowToast.getTextOfLatestToast());
        assertTrue(UnityLog.sent("rewardBack").isEmpty());

        // The load failure ends loading but starts a cooldown, so the next request is turned away
        // with the too-frequent toast.
        ad.adBackInterface.onAdLoadFail();
        ad.showrewardAD("unit-1", "gold", "");
        assertEquals("广告加载频繁，请稍后再试", ShadowToast.getTextOfLatestToast());

        // the empty downConfTime kept 30 s for the next failure's cooldown
        ad.adBackInterface.onAdShowFail();
        // What remains of the cooldown must lie between 29 and 30 seconds, for example 29950 ms
        // when this line runs 50 ms after the failure.
        long left = ad.showAdCdTime - System.currentTimeMillis();
        assertTrue("cooldown " + left, left > 29000 && left <= 30000);
    }

    @Test
    public void aClickDuringTheAdIsReportedAfterTheClose() throws Exception {
        // Only the click is played here; the show then finishes by itself, and the click is
        // carried into the final success message.
        ad.showrewardAD("unit-1", "gold", "30");
        ad.adBackInterface.onAdClick();
        assertTrue(UnityLog.idleUntil(() -> UnityLog.last("rewardBack") != null));
        JSONObject back = UnityLog.last("rewardBack");
        assertEquals(0, back.getInt("failType"));
        assertTrue(back.getBoolean("isClicked"));
    }

    @Test
    public void failuresSendTheirTypeAndCountUntilASuccess() throws Exception {
        ad.showrewardAD("unit-1", "gold", "30");
        AdBackInterface back = ad.adBackInterface;
        // Each failure is sent at once, with failType 1 for a load failure and 2 for a show
        // failure, and failNum counting failures in a row.
        back.onAdLoadFail();
        assertFailure(1, 1);
        back.onAdShowFail();
        assertFailure(2, 2);

        // A close after a successful show sends failType 3 and resets failNum to 0.
        back.onAdShowSuc();
        back.onAdClick();
        back.onAdClose();
        assertFailure(3, 0);
        assertFalse(UnityLog.last("rewardBack").getBoolean("isClicked"));

        // After that reset the count starts again from 1, and a close that follows a load success
        // also gives failType 3 and 0.
        back.onAdLoadFail();
        assertFailure(1, 1);
        back.onAdLoadSuc();
        back.onAdClose();
        assertFailure(3, 0);
    }

    private void assertFailure(int failType, int failNum) throws Exception {
        JSONObject back = UnityLog.last("rewardBack");
        assertEquals(failType, back.getInt("failType"));
        assertEquals(failNum, back.getInt("failNum"));
    }

    @Test
    public void aLaterPreloadDoesNotShowTheAdOfAFailedLoad() throws Exception {
        // An empty ad id makes the load fail with failType 1; a later preload of a real unit must
        // not turn that stale request into a second message.
        ad.showrewardAD("", "gold", "0");
        assertTrue(UnityLog.idleUntil(() -> UnityLog.last("rewardBack") != null));
        assertEquals(1, UnityLog.last("rewardBack").getInt("failType"));

        PangleGmAdUtil.getInstance().loadVideoAd("unit-1");
        ShadowLooper.idleMainLooper();
        assertEquals(1, UnityLog.sent("rewardBack").size());
    }

    @Test
    public void showAndRewardAreReportedEncrypted() throws Exception {
        // Two reports follow the show and two more follow the reward; their paths are checked
        // below.
        ad.showrewardAD("unit-1", "gold", "30");
        assertTrue(UnityLog.idleUntil(() -> reports.size() == 2));
        ad.adBackInterface.onAdReward("pangle", "1250", "t-1", "40001", "");
        assertTrue(UnityLog.idleUntil(() -> reports.size() == 4));

        List<String> paths = new ArrayList<>();
        for (String[] report : reports) {
            paths.add(report[0]);
            // Each body must be URL-safe Base64 without padding whose bytes fill whole 128-byte
            // blocks, the size RSA outputs with a 1024-bit key; a 256-byte body, for example, is
            // two blocks.
            assertTrue(report[1], report[1].matches("[A-Za-z0-9_-]+"));
            assertEquals(0, Base64.getUrlDecoder().decode(report[1]).length % 128);
        }
        assertTrue(paths.toString(), paths.contains("/advertisementfast/adshow"));
        assertEquals(paths.toString(), 2, paths.stream().filter("/rewardfast/onreward"::equals).count());
        assertTrue(paths.toString(), paths.contains("/rewardfast/getgromorenotify"));
    }
}
