/*
 * Checks what SecureUtil and DebugDetector report at startup by reading their log lines, so
 * logging is switched on before the activity is created and off again afterwards, together with
 * any proxy properties a test set.
 */
package com.fenvero.gamebox.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import bridge.BridgeActivity;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SecureUtilTest {

    private BridgeActivity activity;

    @Before
    public void launch() {
        // Must be set before the activity's onCreate, whose checks write the lines the tests read.
        LogUtil.mIsOpenLog = true;
        activity = Robolectric.buildActivity(BridgeActivity.class).setup().get();
    }

    @After
    public void logOff() {
        LogUtil.mIsOpenLog = false;
        // System properties outlive the test, so the proxy set below is removed to keep it out of
        // other tests.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Returns the value of the latest line "checkUserPhoneState <what>: <value>" under tag
     * SecureUtil, or null if there is none; later lines replace earlier ones, so the second run's
     * values win.
     */
    private String logged(String what) {
        String value = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SecureUtil")) {
            String prefix = "checkUserPhoneState " + what + ": ";
            if (item.msg.startsWith(prefix)) {
                value = item.msg.substring(prefix.length());
            }
        }
        return value;
    }

    @Test
    public void phoneStateShowsEmulatorProxyAndAdb() {
        // On the default test device all three checks come out false.
        SecureUtil.checkUserPhoneState(activity);
        assertEquals("false", logged("isEmulator"));
        assertEquals("false", logged("wifiProxy"));
        assertEquals("false", logged("isOpenAdb"));

        // An emulator build, a proxy in the http.proxy system properties and ADB enabled in secure
        // settings must turn each check to true.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1.201013.001/6903271:userdebug/dev-keys");
        ShadowBuild.setModel("sdk_gphone_x86");
        ShadowBuild.setProduct("sdk_gphone_x86");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8888");
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
        SecureUtil.checkUserPhoneState(activity);
        assertEquals("true", logged("isEmulator"));
        assertEquals("true", logged("wifiProxy"));
        assertEquals("true", logged("isOpenAdb"));
    }

    @Test
    public void startLogsTheApkMd5AndNoDebugger() throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (FileInputStream in = new FileInputStream(activity.getPackageResourcePath())) {
            md.update(in.readAllBytes());
        }
        // Hex of the installed APK's MD5, built with BigInteger and so without leading zeros, to
        // match the line logged under tag APK.
        String md5 = new BigInteger(1, md.digest()).toString(16);
        assertTrue(ShadowLog.getLogsForTag("APK").stream().anyMatch(item -> item.msg.equals(md5)));

        // No debugger is attached under the test runner, so the check is false and logs no
        // detection line.
        assertFalse(DebugDetector.isDebugging());
        assertTrue(ShadowLog.getLogsForTag("DebugDetector").stream().noneMatch(item -> item.msg.contains("Debugging detected")));
    }
}
