/*
 * Base object for game-specific JavaScript methods. It holds the Context given by its creator.
 */
package com.selreria.sdk.gamesdk;

import android.content.Context;

/**
 *  - 游戏的 JS 接口 (window.AndroidJs)，游戏自己的方法写在这里
 */
public class AndroidJs {

    protected Context context;

    public AndroidJs(Context context) {
        this.context = context;
    }
}
