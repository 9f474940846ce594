/*
 * Callbacks an ad provider fires during one ad attempt: load, show, click, skip, reward and close
 * events.
 */
package com.fenvero.gamebox.ad;

public interface AdBackInterface {

    void onAdClick();

    void onAdReward(String adnName, String ecpm, String transId, String successFlag, String customData);

    void onAdClose();

    void onAdLoadSuc();

    void onAdLoadFail();

    void onAdShowSuc();

    void onAdShowFail();

    void onAdSkip();

    void onAdShowComplete();
}
