// Stand-in for the GroMore ad SDK (see README): only the members this module calls.
// One ad: loadAd fails for an empty ad unit id, else answers load then cached and makes it ready;
// showing a ready ad plays it through (show, complete, reward, close) and uses it up; showing one
// that is not ready fails. Each answer is posted to the main looper.
package com.bytedance.msdk.api.v2.ad.reward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.reward.RewardItem;
import com.bytedance.msdk.api.v2.slot.GMAdSlotRewardVideo;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GMRewardAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GMAdSlotRewardVideo slot;
    private boolean ready = false;
    private GMRewardedAdListener listener;
    private final String adUnitId;

    public GMRewardAd(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(GMAdSlotRewardVideo adSlot, GMRewardedAdLoadCallback callback) {
        slot = adSlot;
        if (adUnitId == null || adUnitId.isEmpty()) {
            handler.post(() -> callback.onRewardVideoLoadFail(new AdError(-2, "empty ad unit id")));
            return;
        }
        handler.post(callback::onRewardVideoAdLoad);
        handler.post(() -> {
            ready = true;
            callback.onRewardVideoCached();
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void setRewardAdListener(GMRewardedAdListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is ignored here, so no play-again callbacks ever come, unlike the SDK.
     */
    public void setRewardPlayAgainListener(GMRewardedAdListener listener) {
    }

    public void showRewardAd(Activity activity) {
        final GMRewardedAdListener l = listener;
        if (!ready) {
            handler.post(() -> l.onRewardedAdShowFail(new AdError(-1, "ad not ready")));
            return;
        }
        ready = false;
        final RewardItem item = rewardItem();
        handler.post(l::onRewardedAdShow);
        handler.post(l::onVideoComplete);
        handler.post(() -> l.onRewardVerify(item));
        handler.post(l::onRewardedAdClosed);
    }

    private RewardItem rewardItem() {
        // The network name, eCPM and status values are fixed here, unlike the SDK, where they come
        // from the ad actually served.
        final Map<String, Object> data = new HashMap<>();
        data.put("adnName", "pangle");
        data.put("ecpm", "1250");
        data.put("transId", UUID.randomUUID().toString());
        data.put("errorMsg", "");
        data.put("errorCode", 20000);
        return new RewardItem() {
            @Override
            public String getRewardName() {
                return slot.rewardName;
            }

            @Override
            public float getAmount() {
                return slot.rewardAmount;
            }

            @Override
            public Map<String, Object> getCustomData() {
                return data;
            }
        };
    }
}
