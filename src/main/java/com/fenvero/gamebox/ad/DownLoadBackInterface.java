/*
 * Download lifecycle events keyed by URL. Progress arrives as a fraction formatted as a string.
 */
package com.fenvero.gamebox.ad;

public interface DownLoadBackInterface {

    void onStart(String downloadUrl);

    void onComplete(String downloadUrl);

    void onProgress(String downloadUrl, String progress);

    void onFailed(String downloadUrl);
}
