/*
 * Reads what the game was sent from the log lines under tag Unity, each a prefix, a space and a
 * JSON message whose methed field names its handler. downloadState and downloadStep pull the
 * per-url state out of sg_download messages, and idleUntil waits on background work by idling the
 * main looper.
 */
package com.fenvero.gamebox.ad;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

/** What the game received, read from the Unity stand-in's log, and a bounded wait for background work. */
public class UnityLog {

    /**
     * Returns every message with this methed, oldest first; a line whose tail is not JSON fails
     * the test with the raw line.
     */
    public static List<JSONObject> sent(String methed) {
        List<JSONObject> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            try {
                // Everything after the first space is parsed; a line with no space gives -1 + 1,
                // so the whole line is parsed.
                JSONObject json = new JSONObject(item.msg.substring(item.msg.indexOf(' ') + 1));
                if (methed.equals(json.optString("methed"))) {
                    out.add(json);
                }
            } catch (JSONException e) {
                throw new AssertionError(item.msg, e);
            }
        }
        return out;
    }

    public static JSONObject last(String methed) {
        List<JSONObject> all = sent(methed);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** The last sg_download state ({"s":state,"p":progress}) that the game received for the url, or null. */
    public static JSONObject downloadState(String url) {
        List<JSONObject> all = sent("sg_download");
        for (int i = all.size() - 1; i >= 0; i--) {
            try {
                // The data field is itself a JSON string keyed by url; messages are searched
                // newest first, and those without this url are skipped.
                JSONObject state = new JSONObject(all.get(i).getString("data")).optJSONObject(url);
                if (state != null) {
                    return state;
                }
            } catch (JSONException e) {
                throw new AssertionError(all.get(i).toString(), e);
            }
        }
        return null;
    }

    /** The last download state for the url (0 START, 1 DOWNING, 2 COMPLETE, 3 FAILED), or -1. */
    public static int downloadStep(String url) {
        JSONObject state = downloadState(url);
        return state == null ? -1 : state.optInt("s", -1);
    }

    /** Idles the main looper until the condition holds, for ten seconds at the most. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs whatever is queued on the main looper, then tests the condition; the 20 ms
            // sleep between rounds gives worker threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
