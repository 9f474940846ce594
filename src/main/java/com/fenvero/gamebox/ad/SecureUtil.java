/*
 * Collects signs about the device and the package: a configured HTTP proxy, adb in the USB config,
 * the ADB setting, an emulator check, an active VPN network, the CRC of classes.dex and an MD5 of
 * the installed APK. checkUserPhoneState runs the four device checks and only logs their results.
 * The two package checks read the APK path through BridgeActivity.appActivity, so they need that
 * activity to be set.
 */
package com.fenvero.gamebox.ad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import bridge.BridgeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 做安全校验，防止被篡改替换
 */
public class SecureUtil {

    static String TAG = "SecureUtil";

    /**
     * 检测用户手机状态
     *
     * @param context
     */
    public static void checkUserPhoneState(Context context) {
        boolean wifiProxy = isWifiProxy(context);
        boolean openUsb = isOpenSystemAdb();
        boolean openAdb = isOpenAdb(context);
        boolean isEmulator = EmulatorUtils.checkIsEmulator(context);
        LogUtil.i(TAG, "checkUserPhoneState wifiProxy: " + wifiProxy);
        LogUtil.i(TAG, "checkUserPhoneState isOpenUsb: " + openUsb);
        LogUtil.i(TAG, "checkUserPhoneState isOpenAdb: " + openAdb);
        LogUtil.i(TAG, "checkUserPhoneState isEmulator: " + isEmulator);

    }

    //WiFi代理检测
    private static boolean isWifiProxy(Context context) {
        // From Ice Cream Sandwich on, the proxy is read from the http.proxyHost and http.proxyPort
        // system properties, with a missing port treated as -1; older releases use
        // android.net.Proxy. A port property that is not a number makes parseInt throw, and
        // nothing here catches it.
        final boolean IS_ICS_OR_LATER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        String proxyAddress;
        int proxyPort;
        if (IS_ICS_OR_LATER) {
            proxyAddress = System.getProperty("http.proxyHost");
            String portStr = System.getProperty("http.proxyPort");
            proxyPort = Integer.parseInt(portStr != null ? portStr : "-1");
        } else {
            proxyAddress = Proxy.getHost(context);
            proxyPort = Proxy.getPort(context);
        }
        LogUtil.i(TAG, "isWifiProxy: " + proxyAddress + "/" + proxyPort);
        // A proxy counts only when the host is non-empty and the port is not -1.
        return (!TextUtils.isEmpty(proxyAddress)) && (proxyPort != -1);
    }

    //调试模式
    private static boolean isOpenSystemAdb() {
        String usbConfig = "";
        try {
            // SystemProperties is reached through reflection. On failure usbConfig stays "" and
            // the result is false. adb counts alone or in a combined value such as "mtp,adb".
            Class c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            usbConfig = (String) get.invoke(c, "persist.sys.usb.config", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.i(TAG, "isOpenSystemAdb: " + usbConfig);
        return usbConfig.contains("adb");//开启了USB调试
    }

    private static boolean isOpenAdb(Context context) {
        // Reads the global ADB_ENABLED setting, which defaults to 0 when absent; any positive
        // value counts as on.
        int ret = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0);
        return ret > 0;//打开了开发者模式
    }

    /**
     * 检测vpn
     */
    boolean checkVPN(Context context) {
        // Only an active network of type VPN gives true. No network, Wi-Fi, mobile or any other
        // type gives false.
        final ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo == null
                || networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return false;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_VPN) {
            return true;
        }
        return false;
    }

    //检测classes.dex是否被篡改
    private boolean checkcrc() {
        // Compares the CRC-32 that the APK's ZIP directory records for classes.dex with a fixed
        // expected value, and any mismatch counts as modified. An IOException leaves the result
        // false.
        long crc = Long.parseLong("123456");
        boolean modified = false;
        try {
            Context context = BridgeActivity.appActivity.getApplicationContext();
            String sourceDir = context.getPackageCodePath();
            ZipFile zipFile = new ZipFile(sourceDir);
            final ZipEntry zipEntry = zipFile.getEntry("classes.dex");
            long dex_crc = zipEntry.getCrc();
            if (dex_crc != crc) {
                modified = true;
            } else {
                modified = false;
            }
        } catch (IOException e) {
        }
        return modified;
    }


    //验证apk
    public static void verifyApk() {
        Log.i("APK", "verifyApk: ");

        // Hashes the whole installed APK with MD5 in 4 KB reads and logs the hex digest; nothing
        // is returned. BigInteger drops leading zeros, so a digest whose first byte is 0x0a prints
        // 31 hex digits instead of 32.
        String apkPath = BridgeActivity.appActivity.getPackageResourcePath();
        MessageDigest md;
        String hash = null;
        Log.d("APK", apkPath);
        try {
            md = MessageDigest.getInstance("MD5");
            int length;
            byte[] buffer = new byte[4096];
            FileInputStream inputStream = new FileInputStream(new File(apkPath));
            while ((length = inputStream.read(buffer)) > 0) {
                md.update(buffer, 0, length);
            }
            hash = new BigInteger(1, md.digest()).toString(16);
            inputStream.close();
            Log.d("APK", hash);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
