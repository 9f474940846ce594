/*
 * Runs DownLoadApkUtils against a local HTTP server that counts requests, serves one 5000-byte
 * file at /game.apk and /slow.apk, holds /slow.apk until a latch opens and answers 404 elsewhere.
 * Setup grants the install permission, registers an installer activity for the APK type and turns
 * callbacks on, so each test can follow a download through sg_download messages to the install
 * intent. Files land in download/ under the external cache dir.
 */
package com.fenvero.gamebox.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import bridge.BridgeActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownLoadApkUtilsTest {

    private static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * launch fills it with one repeated byte, and md5 is the digest of exactly this content, so
     * changing its size or fill breaks the tests.
     */
    private final byte[] apk = new byte[5000];
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Holds the /slow.apk reply so that a second request arrives while the first is still
     * downloading.
     */
    private final CountDownLatch slow = new CountDownLatch(1);
    private final DownLoadApkUtils dl = DownLoadApkUtils.getInstance();
    private HttpServer server;
    private String base;
    private BridgeActivity activity;
    private final String md5 = "01c86519841900246d5de763c8e49c2d"; // the apk's digest starts with a zero

    @Before
    public void launch() throws Exception {
        Arrays.fill(apk, (byte) 38);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.equals("/slow.apk")) {
                    // Capped at five seconds, so a test that never opens the latch is only
                    // delayed.
                    slow.await(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (path.equals("/game.apk") || path.equals("/slow.apk")) {
                exchange.sendResponseHeaders(200, apk.length);
                exchange.getResponseBody().write(apk);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        activity = Robolectric.buildActivity(BridgeActivity.class).setup().get();
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        // Registers an installer that answers ACTION_VIEW for the APK type, so a lookup for an
        // install handler finds one.
        pm.setCanRequestPackageInstalls(true);
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        pm.addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(APK_TYPE);
        pm.addIntentFilterForActivity(installer, filter);
        // With callbacks on, each state change reaches the game as an sg_download message.
        dl.changeIsCallBack(true);
        // FileProvider caches its roots for the process, but each test here gets a new cache dir
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stop() {
        // Releases any handler still held on the latch before the server stops.
        slow.countDown();
        server.stop(0);
    }

    private File writeApk(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(apk);
        }
        return file;
    }

    private File downloaded(String name) {
        // Where the code under test stores the file for a url whose last segment is name.
        return new File(activity.getExternalCacheDir(), "download/" + name);
    }

    private Intent installIntent() throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        // The install starts after background work, so the main looper is idled until a started
        // activity appears; peek leaves it queued, and get then removes it.
        assertTrue(UnityLog.idleUntil(() -> shadow.peekNextStartedActivity() != null));
        return shadow.getNextStartedActivity();
    }

    @Test
    public void downloadsChecksAndInstalls() throws Exception {
        String url = base + "/game.apk";
        dl.downloadApk(url, md5);
        // Waits for state 2, complete, and then expects progress "1" in the last state for this
        // url.
        assertTrue(UnityLog.idleUntil(() -> UnityLog.downloadStep(url) == 2));
        assertEquals("1", UnityLog.downloadState(url).getString("p"));
        // The expected digest starts with a zero, so this passes only if getFileMD5 keeps leading
        // zeros in its 32 hex digits.
        assertEquals(md5, dl.getFileMD5(downloaded("game.apk")));

        Intent install = installIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK_TYPE, install.getType());
        // The APK is handed over as a content uri under the app's FileProvider authority rather
        // than as a file path.
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.fenvero.gamebox.fileProvider", install.getData().getAuthority());
    }

    @Test
    public void aWrongMd5OrAMissingFileFails() throws Exception {
        String url = base + "/game.apk";
        // A digest that does not match gives state 3, failed, and the downloaded file is deleted.
        dl.downloadApk(url, "0123456789abcdef");
        assertTrue(UnityLog.idleUntil(() -> UnityLog.downloadStep(url) == 3));
        assertFalse(downloaded("game.apk").exists());

        String missing = base + "/missing.apk";
        // A 404 fails the same way and leaves no file behind.
        dl.downloadApk(missing, md5);
        assertTrue(UnityLog.idleUntil(() -> UnityLog.downloadStep(missing) == 3));
        assertFalse(downloaded("missing.apk").exists());

        // with callbacks off the game hears nothing of a download that installs
        dl.changeIsCallBack(false);
        int before = UnityLog.sent("sg_download").size();
        dl.downloadApk(url, md5);
        installIntent();
        assertEquals(before, UnityLog.sent("sg_download").size());
    }

    @Test
    public void withoutThePermissionAsksForItAndDownloadsNothing() {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        String url = base + "/game.apk";
        dl.downloadApk(url, md5);

        // Without the install permission, the unknown-sources settings screen for this package is
        // opened with request code 700 and the url in the downUrl extra, and the server sees no
        // request.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.intent.getAction());
        assertEquals(Uri.parse("package:com.fenvero.gamebox"), asked.intent.getData());
        assertEquals(700, asked.requestCode);
        assertEquals(url, asked.intent.getStringExtra("downUrl"));
        assertEquals(0, requests.get());
        assertTrue(UnityLog.sent("sg_download").isEmpty());
    }

    @Test
    public void aSecondRequestWaitsAReadyFileInstallsAndAnEmptyUrlDoesNothing() throws Exception {
        // An empty url starts nothing and sends nothing to the game.
        dl.downloadApk("", md5);
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertTrue(UnityLog.sent("sg_download").isEmpty());

        String url = base + "/slow.apk";
        dl.downloadApk(url, md5);
        // The repeat arrives while the first download is held, so it only shows the
        // already-downloading toast.
        dl.downloadApk(url, md5);
        assertEquals("当前下载中", ShadowToast.getTextOfLatestToast());
        slow.countDown();
        installIntent();
        // A single install followed and the server saw a single request, so the repeat started no
        // second download.
        assertEquals(1, requests.get());

        String ready = base + "/ready.apk";
        downloaded("ready.apk").getParentFile().mkdirs();
        writeApk(downloaded("ready.apk"));
        // A file already at the download path with the right md5 is installed at once; the counter
        // stays at 1, so ready.apk is never fetched.
        dl.downloadApk(ready, md5);
        assertEquals("ready.apk", installIntent().getData().getLastPathSegment());
        assertEquals(1, requests.get());
    }

    @Test
    public void checkInstallTellsTheGame() throws Exception {
        // The app's own package gives install 1, and an unknown or empty name gives 0, each sent
        // as an sg_checkInstall message.
        dl.checkInstall("com.fenvero.gamebox");
        assertEquals(1, UnityLog.last("sg_checkInstall").getInt("install"));
        dl.checkInstall("com.unknown.game");
        assertEquals(0, UnityLog.last("sg_checkInstall").getInt("install"));
        dl.checkInstall("");
        assertEquals(0, UnityLog.last("sg_checkInstall").getInt("install"));
    }

    @Test
    public void jumpToSgGameOpensTheUrlWithTheLogin() {
        dl.jumpToSgGame("", "138", "pw");
        assertNull(shadowOf(activity).peekNextStartedActivity());
        // The phone and password are added as URL-encoded query parameters, so the & in the
        // password becomes %26.
        dl.jumpToSgGame("https://game.test/play", "138", "p&w");
        Intent jump = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, jump.getAction());
        assertEquals("https://game.test/play?phone=138&pwd=p%26w", jump.getDataString());
    }
}
