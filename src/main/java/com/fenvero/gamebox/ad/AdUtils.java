/*
 * Runs one rewarded-video ad at a time and reports how it ended. showrewardAD resets the per-ad
 * state, checks the loading flag and the cooldown, then asks the video-ad helper to show the ad.
 * Its callbacks come back through adBackInterface, which updates the shared flags, failure count,
 * network name and ecpm. On close or failure a JSON "rewardBack" message goes to Helper. Reward,
 * failed-reward and shown events are also posted to a game server on background threads, with
 * bodies built from the JSON string in publicParams.
 */
package com.fenvero.gamebox.ad;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import pers.study.android2unity.Helper;

public class AdUtils {

    private String TAG = "AD_AdUtils";
    /**
     * Created lazily on the first getInstance call and reused afterwards, so every caller shares
     * the same ad state.
     */
    private static AdUtils _ins;
    /**
     * Id of the current ad, sent as adUpId in every server report.
     */
    public String adId = "";
    /**
     * Set by onAdClick and reported as isClicked; it is cleared when the ad closes without a
     * reward.
     */
    private boolean isClickAd = false;
    /**
     * Set by onAdReward or onAdShowComplete; at close it decides between a success message and
     * failType 3.
     */
    private boolean isAdReward = false;

    public String rewardType = ""; //广告类型
    private Context mContext = null;
    private Activity mActivity = null;

    /**
     * Expected to hold a JSON object with a "publicParams" object, which supplies the request
     * header and server.game. When this string is empty, the report bodies and the server prefix
     * both come out as empty strings.
     */
    public String publicParams = ""; //常用数据
    public boolean isAdLoading = false; //广告是否加载中
    /**
     * Cooldown length in seconds after a load or show failure, taken from the downConfTime
     * argument.
     */
    public int mFailShowDownConfTime = 0; //加载失败下次请求时间
    /**
     * Epoch milliseconds before which a new show request is refused.
     */
    public long showAdCdTime = 0; // 广告冷却结束时间
    /**
     * Consecutive failures, cleared by a load or show success and sent as failNum.
     */
    public int mFailShowAdNum = 0; //广告加载失败次数
    public String mAdnName = ""; //广告平台
    public String mEcpm = ""; //平台价格

    public static AdUtils getInstance() {
        if (_ins == null) {
            _ins = new AdUtils();
        }
        return _ins;
    }

    public void initSdk(Context context, Activity activity) {
        mContext = context;
        mActivity = activity;
        PangleGmAdUtil.getInstance().init(mActivity, mContext);
    }

    /**
     * The state reset runs before the guard checks, so even a refused call replaces adId and
     * rewardType and clears both reward flags.
     */
    public void showrewardAD(String adId, String rewardType, String downConfTime) {
        LogUtil.d(TAG, "showrewardAD aid" + adId + "/type:" + rewardType + "/" + downConfTime);
        this.rewardType = rewardType;
        this.adId = adId;
        this.isAdReward = false;
        this.isClickAd = false;

        //重置广告数据
        mAdnName = "";
        mEcpm = "";

        //设置下次加载时间
        if (!TextUtils.isEmpty(downConfTime)) {
            // Must be a decimal integer string; it is stored even when this request is then
            // refused, so it still governs the cooldown after the next failure.
            mFailShowDownConfTime = Integer.parseInt(downConfTime);
        }

        // Only one request may be in flight; the load and show callbacks clear this flag.
        if (isAdLoading) {
            Helper.showToast("广告加载中...");
            return;
        }

        //单独处理频繁加载
        if (System.currentTimeMillis() <= showAdCdTime) {
            Helper.showToast("广告加载频繁，请稍后再试");
            return;
        }

        // Set before showing so that repeat taps during loading hit the toast above instead of
        // starting a second request.
        isAdLoading = true;
        PangleGmAdUtil.getInstance().showVideoAd(adId);
    }

    public AdBackInterface adBackInterface = new AdBackInterface() {

        @Override
        public void onAdClick() {
            LogUtil.i(TAG, "onAdClick: ");
            isClickAd = true;
        }

        @Override
        public void onAdReward(String adnName, String ecpm, String transId, String successFlag, String customData) {

            LogUtil.i(TAG, "onAdReward: " + successFlag);
            // 成功拿到奖励
            isAdReward = true;
            mAdnName = adnName;
            mEcpm = ecpm;


            //后台返回的为不成功回调
            if (!successFlag.equals("20000")) {
                upFailAction(transId, successFlag);
            }

            //奖励回传
            upRewardData();
        }

        // A close with no reward, for example a user leaving mid-video, reports failType 3 with
        // isClicked forced to false.
        @Override
        public void onAdClose() {
            LogUtil.i(TAG, "onAdClose: ");
            if (isAdReward) {
                doAdCallBack();
            } else {
                isClickAd = false;
                doFailBack(3);
            }
        }


        @Override
        public void onAdLoadSuc() {
            LogUtil.i(TAG, "onAdLoadSuc: ");
            isAdLoading = false;
            mFailShowAdNum = 0; //清零
        }

        @Override
        public void onAdLoadFail() {
            LogUtil.i(TAG, "onAdLoadFail: ");
            isAdLoading = false;
            mFailShowAdNum++;
            doFailBack(1);
            Helper.showToast("请休息一会再试");
            // With downConfTime "30", further show requests are refused until 30000 ms from now.
            showAdCdTime = mFailShowDownConfTime * 1000 + System.currentTimeMillis();
        }

        @Override
        public void onAdShowSuc() {
            LogUtil.i(TAG, "onAdShowSuc: ");
            //广告显示成功
            isAdLoading = false;
            mFailShowAdNum = 0; //清零
            upShowAction();
        }

        @Override
        public void onAdShowFail() {
            LogUtil.i(TAG, "onAdShowFail: ");
            isAdLoading = false;
            mFailShowAdNum++;
            //广告显示失败
            doFailBack(2);
            Helper.showToast("请休息一会再试");
            showAdCdTime = mFailShowDownConfTime * 1000 + System.currentTimeMillis();
        }

        @Override
        public void onAdSkip() {
            LogUtil.i(TAG, "onAdSkip: ");
        }

        @Override
        public void onAdShowComplete() {
            // Counts a fully played ad as rewarded, so closing it afterwards reports success even
            // if onAdReward never fired.
            LogUtil.i(TAG, "onAdShowComplete: ");
            //广告播放完成
            isAdReward = true;
        }
    };

    //发送unity广告回调
    private void doAdCallBack() {
        // Sends the success message at close: failType 0, the current failNum (normally 0 after a
        // show success), the network name, and ecpm scaled down.
        LogUtil.i(TAG, "onReward end :" + isClickAd);
        //按下关闭按钮
        //"{'methed':'rewardBack','isClicked':'true'}"
        float ecpmValue = 0;
        if (!TextUtils.isEmpty(mEcpm)) {
            ecpmValue = Float.parseFloat(mEcpm);
        }
        // ecpm is divided by 100 and rounded up: "250.5" gives 3, "100" gives 1, and an empty
        // string gives 0.
        int ecpmNew = (int) Math.ceil(ecpmValue / 100);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("methed", "rewardBack");
            jsonObject.put("isClicked", isClickAd);
            jsonObject.put("failType", 0); //0 无错误
            jsonObject.put("failNum", mFailShowAdNum); //没失败次数
            jsonObject.put("adnName", mAdnName); //广告名
            jsonObject.put("ecpm", ecpmNew); //价格
            Helper.setLoginResponseToUnity(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //失败逻辑
    private void doFailBack(int failType) {
        // Unlike the success message, this one carries no adnName or ecpm, only the click flag,
        // failType and failNum.
        LogUtil.i(TAG, "doFailBack :" + isClickAd);
        //"{'methed':'rewardBack','isClicked':'true','failType':1}"
        // 0 无错误
        // 1 加载失败
        // 2 显示失败
        // 3 播放未完成
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("methed", "rewardBack");
            jsonObject.put("isClicked", isClickAd);
            jsonObject.put("failType", failType);
            jsonObject.put("failNum", mFailShowAdNum);
            Helper.setLoginResponseToUnity(jsonObject.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * 广告奖励通知后台
     */
    public void upRewardData() {
        // Posts the reward report on a new thread so the callback thread is not held up by the
        // network call.
        LogUtil.i(TAG, "upRewardData: start");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String rewardParams = getRewardParams();
                    LogUtil.i(TAG, "upRewardData params:" + rewardParams);
                    // The URL is server.game followed by the path; if publicParams has no server
                    // entry, only the path remains.
                    String json = AdHttpRequest.requestByPostAndEntry(getServerGame() + "/rewardfast/onreward", rewardParams);
                    LogUtil.i(TAG, "upRewardData response >>" + json);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();

    }

    /**
     * 广告奖励失败通知后台
     */
    private void upFailAction(String transId, String successFlag) {
        LogUtil.i(TAG, "upFailAction: start");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits 200 ms before building and posting the failure report.
                    Thread.sleep(200);
                    String upParams = getUpFailParams(transId, successFlag);
                    LogUtil.i(TAG, "upFailAction params:" + upParams);
                    String json = AdHttpRequest.requestByPostAndEntry(getServerGame() + "/rewardfast/getgromorenotify", upParams);
                    LogUtil.i(TAG, "upFailAction response >>" + json);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();

    }

    /**
     * 上报广告数据
     */
    private String getRewardParams() {
        // Builds {"header": publicParams plus timestamp and token, "body": {"nleeGameConfig":
        // {ecpm, adUpId}}}. The header is parsed fresh on each call, so the added fields never
        // change the stored publicParams string.
        String jsonData = getInstance().publicParams;
        if (TextUtils.isEmpty(jsonData)) {
            return "";
        }
        try {
            JSONObject jsonParams = new JSONObject(jsonData);
            JSONObject jsonPublic = jsonParams.getJSONObject("publicParams");


            // 获取ecpm
            float ecpmValue = 0;
            if (!TextUtils.isEmpty(mEcpm)) {
                ecpmValue = Float.parseFloat(mEcpm);
            }
            int ecpmNew = (int) Math.ceil(ecpmValue / 100);

            JSONObject body = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("ecpm", ecpmNew);
            data.put("adUpId", adId);


            jsonPublic.put("timestamp", new Date().getTime());
            // The token joins the current epoch milliseconds with a random integer from 10000 to
            // 19999, e.g. the time followed by 14823.
            jsonPublic.put("token", new Date().getTime() + "" + ((int) Math.floor(Math.random() * 10000 + 10000)));

            JSONObject object = new JSONObject();
            object.put("header", jsonPublic);
            body.put("nleeGameConfig", data);
            object.put("body", body);
            return object.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * 获取域名
     */
    private String getServerGame() {
        // Reads publicParams.server.game; it returns an empty string when the input is empty or
        // any key is missing.
        String jsonData = getInstance().publicParams;
        if (TextUtils.isEmpty(jsonData)) {
            return "";
        }
        try {
            JSONObject jsonParams = new JSONObject(jsonData);
            JSONObject jsonPublic = jsonParams.getJSONObject("publicParams");
            JSONObject server = jsonPublic.getJSONObject("server");
            return server.getString("game");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * 上报广告数据
     */
    private String getUpFailParams(String transId, String successFlag) {
        // Same layout as getRewardParams, but the body key is gromMoreNotify and the data also
        // holds transId and successFlag.
        String jsonData = getInstance().publicParams;
        if (TextUtils.isEmpty(jsonData)) {
            return "";
        }
        try {
            JSONObject jsonParams = new JSONObject(jsonData);
            JSONObject jsonPublic = jsonParams.getJSONObject("publicParams");

            // 获取ecpm
            float ecpmValue = 0;
            if (!TextUtils.isEmpty(mEcpm)) {
                ecpmValue = Float.parseFloat(mEcpm);
            }
            int ecpmNew = (int) Math.ceil(ecpmValue / 100);

            JSONObject body = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("ecpm", ecpmNew);
            data.put("adUpId", adId);
            data.put("transId", transId);
            data.put("successFlag", successFlag);

            jsonPublic.put("timestamp", new Date().getTime());
            jsonPublic.put("token", new Date().getTime() + "" + ((int) Math.floor(Math.random() * 10000 + 10000)));

            JSONObject object = new JSONObject();
            object.put("header", jsonPublic);
            body.put("gromMoreNotify", data);
            object.put("body", body);
            return object.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Same header as the other reports; its body holds only adUpId under nleeGameConfig and
     * carries no ecpm.
     */
    private String getUpShowParams() {
        String jsonData = getInstance().publicParams;
        LogUtil.i("getUpShowParams@@@000", jsonData);
        if (TextUtils.isEmpty(jsonData)) {
            return "";
        }
        LogUtil.i("getUpShowParams@@@111", jsonData);
        try {
            JSONObject jsonParams = new JSONObject(jsonData);
            JSONObject jsonPublic = jsonParams.getJSONObject("publicParams");


            JSONObject body = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("adUpId", adId);
            jsonPublic.put("timestamp", new Date().getTime());
            jsonPublic.put("token", new Date().getTime() + "" + ((int) Math.floor(Math.random() * 10000 + 10000)));

            JSONObject object = new JSONObject();
            object.put("header", jsonPublic);
            body.put("nleeGameConfig", data);
            object.put("body", body);
            LogUtil.i("getUpShowParams@@@333", object.toString());
            return object.toString();
        } catch (JSONException e) {
            LogUtil.i("getUpShowParams@@@444", jsonData);
            return "";
        }
    }

    private void upShowAction() {
        LogUtil.i(TAG, "upFailAction: start");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits 200 ms before posting the shown event to the adshow path.
                    Thread.sleep(200);
                    String upParams = getUpShowParams();
                    LogUtil.i(TAG, "upShowAction params:" + upParams);
                    String json = AdHttpRequest.requestByPostAndEntry(getServerGame() + "/advertisementfast/adshow", upParams);
                    LogUtil.i(TAG, "upShowAction response >>" + json);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();

    }

}
