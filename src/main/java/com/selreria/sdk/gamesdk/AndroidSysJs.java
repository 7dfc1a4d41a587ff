/*
 * Bridge that JavaScript on the page calls. Each method forwards its request to the game activity.
 */
package com.selreria.sdk.gamesdk;

import android.webkit.JavascriptInterface;

/**
 *  - 页面调用的系统接口 (window.AndroidSysJs)
 */
public class AndroidSysJs {

    protected SelreriaGameCanvansActivity activity;

    public AndroidSysJs(SelreriaGameCanvansActivity activity) {
        this.activity = activity;
    }

    // 在游戏上方播放视频
    @JavascriptInterface
    public void playvideo(final String url) {
        // JavaScript interface calls arrive on a background thread, so playback is posted to the
        // UI thread before any view is touched.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.playvideo(url);
            }
        });
    }
}
