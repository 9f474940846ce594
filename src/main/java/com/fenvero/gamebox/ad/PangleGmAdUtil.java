/*
 * Wraps the GM mediation SDK's rewarded-video ad behind a lazily created singleton: init starts
 * the SDK once and builds one load callback and two show listeners, and showVideoAd either plays a
 * ready ad or starts a load. Loading goes through loadAdWithCallback, which waits for the SDK
 * config through mSettingConfigCallback when the config is not yet present, and then loadVideoAd
 * builds a fresh GMRewardAd. showVideoAd and the load callback share the flags mLoadSuccess and
 * mLoadSucShow, so a show asked for before the ad is ready is carried out when onRewardVideoCached
 * fires. Events from the first play go to AdUtils' adBackInterface, while events from a replay are
 * only logged.
 */
package com.fenvero.gamebox.ad;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.reward.RewardItem;
import com.bytedance.msdk.api.v2.GMAdConfig;
import com.bytedance.msdk.api.v2.GMAdConstant;
import com.bytedance.msdk.api.v2.GMConfigUserInfoForSegment;
import com.bytedance.msdk.api.v2.GMMediationAdSdk;
import com.bytedance.msdk.api.v2.GMPrivacyConfig;
import com.bytedance.msdk.api.v2.GMSettingConfigCallback;
import com.bytedance.msdk.api.v2.ad.reward.GMRewardAd;
import com.bytedance.msdk.api.v2.ad.reward.GMRewardedAdListener;
import com.bytedance.msdk.api.v2.ad.reward.GMRewardedAdLoadCallback;
import com.bytedance.msdk.api.v2.slot.GMAdOptionUtil;
import com.bytedance.msdk.api.v2.slot.GMAdSlotRewardVideo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PangleGmAdUtil {

    private static String TAG = "AD_PangleGmAdUtil";
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static PangleGmAdUtil _ins = null;
    private String mAppId = "YOUR_APP_ID";
    private String mAppName = "bbc";
    /**
     * Set once init has started the SDK and built the callbacks. Load and show return early until
     * then, and later init calls only swap the activity.
     */
    private boolean sInit = false;
    private boolean mIsDebug = false;
    /**
     * Guards requestPermission so the SDK permission request is made at most once per instance.
     */
    private boolean isRequestPermission = false;
    /**
     * Activity used to create each GMRewardAd and to show it. It is replaced on every init call.
     */
    Activity mActivity = null;
    GMRewardAd mRewardAd;
    private GMRewardedAdLoadCallback mGMRewardedAdLoadCallback;
    private GMRewardedAdListener mGMRewardedAdListener;
    private GMRewardedAdListener mGMRewardedAdListener_Again;
    /**
     * Ad unit of the latest load or show request. The deferred paths, the config callback and the
     * cached callback, load or show this unit.
     */
    private String mAdUnitId = "";
    /**
     * True after the load callback reports a load or a cache. showVideoAd needs it, together with
     * isReady, before it plays.
     */
    private boolean mLoadSuccess;
    /**
     * Pending-show flag, set when a show had to start a load, so that onRewardVideoCached shows
     * the ad once it is cached.
     */
    private boolean mLoadSucShow = false;

    public static PangleGmAdUtil getInstance() {
        if (_ins == null) {
            _ins = new PangleGmAdUtil();
        }
        return _ins;
    }

    /**
     * Keeps the activity on every call, but starts the SDK, builds the callbacks and asks for
     * permissions only on the first call. The context is passed to the SDK initialization and to
     * the permission request.
     */
    public void init(final Activity activity, Context context) {
        mActivity = activity;
        if (!sInit) {
            GMMediationAdSdk.initialize(context,
                    new GMAdConfig.Builder()
                            .setAppId(mAppId)
                            .setAppName(mAppName)
                            //配置开发调试阶段日志是否打印
                            .setDebug(mIsDebug)
                            .build());

            // Load results: both failure and success are reported to adBackInterface, and only the
            // cached event can trigger the deferred show.
            mGMRewardedAdLoadCallback = new GMRewardedAdLoadCallback() {
                @Override
                public void onRewardVideoLoadFail(final AdError adError) {
                    LogUtil.i(TAG, "onRewardVideoLoadFail: " + adError.code + "/" + adError.message);
                    // With mLoadSuccess false, the next showVideoAd loads again instead of
                    // showing. A pending show ends here, so a later load does not show it.
                    mLoadSuccess = false;
                    mLoadSucShow = false;
                    AdUtils.getInstance().adBackInterface.onAdLoadFail();

                }

                @Override
                public void onRewardVideoAdLoad() {
                    LogUtil.i(TAG, "onRewardVideoAdLoad: ");
                    // A load by itself does not carry out a pending show; only onRewardVideoCached
                    // does.
                    mLoadSuccess = true;
                    AdUtils.getInstance().adBackInterface.onAdLoadSuc();
                }

                @Override
                public void onRewardVideoCached() {
                    LogUtil.i(TAG, "onRewardVideoCached: ");
                    mLoadSuccess = true;
                    AdUtils.getInstance().adBackInterface.onAdLoadSuc();
                    // Deferred show. showVideoAd clears mLoadSucShow first and, with mLoadSuccess
                    // now true, plays the ad if isReady reports it ready; otherwise it starts
                    // another load.
                    if (mLoadSucShow) {
                        showVideoAd(mAdUnitId);
                    }
                }
            };

            // Listener for the first play, attached in showVideoAd. Each event is logged and
            // passed to the matching adBackInterface method.
            mGMRewardedAdListener = new GMRewardedAdListener() {

                @Override
                public void onRewardClick() {
                    LogUtil.i(TAG, "onRewardClick: ");
                    AdUtils.getInstance().adBackInterface.onAdClick();

                }

                @Override
                public void onRewardVerify(RewardItem rewardItem) {
                    LogUtil.i(TAG, "onRewardVerify: ");
                    String rewardName = rewardItem.getRewardName();//奖励名称
                    float rewardAmount = rewardItem.getAmount();//奖励数量

                    // The custom data carries the network name, ecpm, transaction id and error
                    // fields read below; the string keys must match what the SDK puts in the map.
                    Map<String, Object> map = rewardItem.getCustomData();
                    LogUtil.i(TAG, "onRewardVerify: >>" + rewardName + "/" + rewardAmount + "/" + map.toString());
                    String adnName = (String) map.get("adnName");
                    String ecpm = (String) map.get("ecpm");
                    LogUtil.i(TAG, "onRewardVerify: " + adnName + "/" + ecpm);
                    String transId = (String) map.get("transId");
                    // errorCode goes through String.valueOf rather than a cast, so a non-string
                    // value becomes its text and a missing one becomes "null". The other fields
                    // are cast and stay null when absent.
                    String errorCode = String.valueOf(map.get("errorCode"));
                    String errorMsg = (String) map.get("errorMsg");
                    AdUtils.getInstance().adBackInterface.onAdReward(adnName, ecpm, transId, errorCode, errorMsg);

                    // The isEmpty check guards the switch, because switching on a null string
                    // throws NullPointerException. Only the gdt case does anything, and it just
                    // logs its transId.
                    if (!TextUtils.isEmpty(adnName)) {
                        switch (adnName) {
                            case "gdt":
                                //获取gdt返回的transId
                                LogUtil.i(TAG, "rewardItem gdt: " + map.get("transId"));
                                break;
                            case "ks":
                                break;
                            case "baidu":
                                break;
                        }
                    }

                }

                @Override
                public void onVideoComplete() {
                    LogUtil.i(TAG, "onVideoComplete: ");
                    AdUtils.getInstance().adBackInterface.onAdShowComplete();

                }

                @Override
                public void onVideoError() {
                    LogUtil.i(TAG, "onVideoError: ");
                    // A playback error and a failed show both map to onAdShowFail.
                    AdUtils.getInstance().adBackInterface.onAdShowFail();


                }

                @Override
                public void onRewardedAdShow() {
                    LogUtil.i(TAG, "onRewardedAdShow: ");
                    AdUtils.getInstance().adBackInterface.onAdShowSuc();

                }

                @Override
                public void onRewardedAdShowFail(AdError adError) {
                    LogUtil.i(TAG, "onRewardedAdShowFail: ");
                    AdUtils.getInstance().adBackInterface.onAdShowFail();

                }

                @Override
                public void onRewardedAdClosed() {
                    LogUtil.i(TAG, "onRewardedAdClosed: ");
                    AdUtils.getInstance().adBackInterface.onAdClose();

                }

                @Override
                public void onSkippedVideo() {
                    LogUtil.i(TAG, "onSkippedVideo: ");
                    AdUtils.getInstance().adBackInterface.onAdSkip();

                }

            };
            // Listener for a replay of the same ad, set through setRewardPlayAgainListener. It
            // only logs, so a replay reaches no adBackInterface callback, its reward included.
            mGMRewardedAdListener_Again = new GMRewardedAdListener() {

                @Override
                public void onRewardClick() {
                    LogUtil.i(TAG, "again onRewardClick");
                }

                @Override
                public void onRewardVerify(RewardItem rewardItem) {
                    LogUtil.i(TAG, "onRewardVerify: ");
                    String rewardName = rewardItem.getRewardName();//奖励名称
                    float rewardAmount = rewardItem.getAmount();//奖励数量

                    Map<String, Object> map = rewardItem.getCustomData();
                    LogUtil.i(TAG, "again onRewardVerify: >>" + rewardName + "/" + rewardAmount + "/" + map.toString());
                    String adnName = (String) map.get("adnName");
                    String ecpm = (String) map.get("ecpm");
                    LogUtil.i(TAG, "again onRewardVerify: " + adnName + "/" + ecpm);

                }

                @Override
                public void onVideoComplete() {
                    LogUtil.i(TAG, "again onVideoComplete");
                }

                @Override
                public void onVideoError() {
                    LogUtil.i(TAG, "again onVideoError");

                }

                @Override
                public void onRewardedAdShow() {
                    LogUtil.i(TAG, "again onRewardedAdShow");

                }

                @Override
                public void onRewardedAdShowFail(AdError adError) {
                    LogUtil.i(TAG, "again onRewardedAdShowFail");

                }

                @Override
                public void onRewardedAdClosed() {
                    LogUtil.i(TAG, "again onRewardedAdClosed");

                }

                @Override
                public void onSkippedVideo() {
                    LogUtil.i(TAG, "again onSkippedVideo");

                }

            };


            // Set only after the callbacks are built, because loadVideoAd and showVideoAd hand
            // them to the SDK once sInit is true.
            sInit = true;
            requestPermission(context);
        }
    }

    /**
     * Calls the SDK's requestPermissionIfNecessary at most once per instance, guarded by
     * isRequestPermission.
     */
    private void requestPermission(Context context) {
        if (!isRequestPermission) {
            isRequestPermission = true;
            GMMediationAdSdk.requestPermissionIfNecessary(context);
        }
    }


    /**
     * Builds segment user info from fixed values plus two custom key/value pairs.
     */
    private GMConfigUserInfoForSegment getConfigUserInfo() {
        GMConfigUserInfoForSegment userInfoForSegment = new GMConfigUserInfoForSegment();
        userInfoForSegment.setUserId("msdk-demo");
        userInfoForSegment.setGender("male");
        userInfoForSegment.setChannel("msdk-channel");
        userInfoForSegment.setSubChannel("msdk-sub-channel");
        userInfoForSegment.setAge(999);
        userInfoForSegment.setUserValueGroup("msdk-demo-user-value-group");
        Map<String, String> map = new HashMap<>();
        map.put("aaaa", "test111");
        map.put("bbbb", "test222");
        userInfoForSegment.setCustomInfos(map);
        return userInfoForSegment;
    }

    /**
     * Privacy answers for the SDK: an empty MAC address, phone-state access allowed, and an adult
     * age group.
     */
    private GMPrivacyConfig getPrivacyConfig() {
        return new GMPrivacyConfig() {
            @Override
            public String getMacAddress() {
                return "";
            }

            @Override
            public boolean isCanUsePhoneState() {
                return true;
            }

            @Override
            public GMAdConstant.ADULT_STATE getAgeGroup() {
                return GMAdConstant.ADULT_STATE.AGE_ADULT;
            }
        };
    }


    /**
     * Starts a new load for adUnitId and replaces any previous GMRewardAd; the results arrive in
     * mGMRewardedAdLoadCallback. Before init it only logs and returns.
     */
    void loadVideoAd(String adUnitId) {
        if (!sInit) {
            LogUtil.i(TAG, "loadVideoAd: no init");
            return;
        }
        LogUtil.i(TAG, "loadVideoAd adUnitId:" + adUnitId);
        mAdUnitId = adUnitId;
        mRewardAd = new GMRewardAd(mActivity, adUnitId);
        Map<String, String> customMap = new HashMap<>();
        // The device id from ShuMeiUtils goes with the request as custom data under the key
        // deviceCode.
        customMap.put("deviceCode", ShuMeiUtils.sDeviceId);

        // Slot settings: muted at volume 0, default GDT and Baidu options, a reward of 100 named
        // 金币, portrait orientation, and the user id from getGameUserId.
        GMAdSlotRewardVideo adSlot = new GMAdSlotRewardVideo.Builder().setMuted(true)
                .setVolume(0).setGMAdSlotGDTOption(GMAdOptionUtil.getGMAdSlotGDTOption().build())
                .setGMAdSlotBaiduOption(GMAdOptionUtil.getGMAdSlotBaiduOption().build())
                .setCustomData(customMap)
                .setRewardName("金币")
                .setRewardAmount(100)
                .setUserID(getGameUserId())
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT).build();

        mRewardAd.loadAd(adSlot, mGMRewardedAdLoadCallback);

    }


    /**
     * Plays the loaded ad when the load succeeded and the SDK reports it ready. Otherwise it marks
     * a pending show and starts a load, and the cached callback later calls back into this method.
     */
    void showVideoAd(String adUnitId) {
        LogUtil.i(TAG, "showVideoAd: " + adUnitId);
        if (!sInit) {
            LogUtil.i(TAG, "loadVideoAd: no init");
            return;
        }
        mAdUnitId = adUnitId;
        // Cleared before the check so that a successful show, including the one triggered from
        // onRewardVideoCached, leaves no pending show behind.
        mLoadSucShow = false;

        if (mLoadSuccess && mRewardAd != null && mRewardAd.isReady()) {

            mRewardAd.setRewardAdListener(mGMRewardedAdListener);
            mRewardAd.setRewardPlayAgainListener(mGMRewardedAdListener_Again);
            mRewardAd.showRewardAd(mActivity);

        } else {
            // not ready yet: load and show as soon as the video is cached
            mLoadSucShow = true;
            // Reset so that an earlier success cannot satisfy the readiness check while the new
            // load is still running.
            mLoadSuccess = false;
            loadAdWithCallback();
        }
    }

    /**
     * Loads at once if the SDK config is present. Otherwise it registers mSettingConfigCallback,
     * whose configLoad starts the load for mAdUnitId.
     */
    private void loadAdWithCallback() {
        if (GMMediationAdSdk.configLoadSuccess()) {
            LogUtil.e(TAG, "load ad 当前config配置存在，直接加载广告");
            loadVideoAd(mAdUnitId);
        } else {
            LogUtil.e(TAG, "load ad 当前config配置不存在，正在请求config配置....");
            GMMediationAdSdk.registerConfigCallback(mSettingConfigCallback);
        }
    }

    /**
     * Config callback registered by loadAdWithCallback. It reads mAdUnitId when the callback runs,
     * so it loads the unit requested most recently.
     */
    private GMSettingConfigCallback mSettingConfigCallback = new GMSettingConfigCallback() {
        @Override
        public void configLoad() {
            LogUtil.e(TAG, "load ad 在config 回调中加载广告");
            loadVideoAd(mAdUnitId);
        }
    };

    /**
     * Removes the config callback that loadAdWithCallback registers with the SDK.
     */
    protected void unRegisterBack() {
        GMMediationAdSdk.unregisterConfigCallback(mSettingConfigCallback);
    }

    /**
     * Builds the reward user id as onlyId-platform from AdUtils.publicParams, which has the form
     * {"publicParams":{"platform":..,"onlyId":..}}; for example, onlyId u1 and platform android
     * give u1-android. Empty params, bad JSON or a missing key, where getJSONObject or getString
     * throws JSONException, all give 123456.
     */
    private String getGameUserId() {
        String publicParams = AdUtils.getInstance().publicParams;
        if (TextUtils.isEmpty(publicParams)) {
            return "123456";
        }
        try {
            JSONObject jsonParams = new JSONObject(publicParams);
            JSONObject jsonPublic = jsonParams.getJSONObject("publicParams");
            String platform = jsonPublic.getString("platform");
            String onlyId = jsonPublic.getString("onlyId");
            LogUtil.i(TAG, "getGameUserId: " + onlyId + "-" + platform);
            return onlyId + "-" + platform;
        } catch (JSONException e) {
            return "123456";
        }

    }


}
