/*
 * A countdown timer whose tick and finish callbacks are empty, so running it has no visible
 * effect.
 */
package com.fenvero.gamebox.ad;

import android.os.CountDownTimer;

class CountDown extends CountDownTimer {

  public CountDown(long millisInFuture, long countDownInterval) {
    super(millisInFuture, countDownInterval);
  }

  @Override
  public void onTick(long millisUntilFinished) {
    // 倒计时中
  }

  @Override
  public void onFinish() {
    // 倒计时结束
  }

}
