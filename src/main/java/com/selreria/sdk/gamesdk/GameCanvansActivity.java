/*
 * Game screen that loads the game as soon as the base activity is created. It also tells the base
 * class which JavaScript interface class to use.
 */
package com.selreria.sdk.gamesdk;

import android.os.Bundle;

/**
 *  - 游戏界面：加载游戏，提供游戏的 AndroidJs 接口类
 */
public class GameCanvansActivity extends SelreriaGameCanvansActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadGame("");
    }

    @Override
    protected Class defaultAndroidJSSet() {
        return AndroidJs.class;
    }
}
