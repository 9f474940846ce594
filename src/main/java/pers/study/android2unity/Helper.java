/*
 * Static shortcuts: toasts go through the activity BridgeActivity last stored, and json goes to
 * one fixed Unity object and method.
 */
package pers.study.android2unity;

import bridge.BridgeActivity;

import com.unity3d.player.UnityPlayer;

/**
 * Hands the module's answers to the Unity game.
 */
public class Helper {

    // Unity 中接收消息的对象和方法
    public static final String UNITY_OBJECT = "AndroidBridge";
    public static final String UNITY_METHOD = "OnAndroidResponse";

    public static void showToast(String msg) {
        // Needs BridgeActivity to have been created first, since appActivity is null until then.
        BridgeActivity.showToast(BridgeActivity.appActivity, msg);
    }

    public static void setLoginResponseToUnity(String json) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_METHOD, json);
    }
}
