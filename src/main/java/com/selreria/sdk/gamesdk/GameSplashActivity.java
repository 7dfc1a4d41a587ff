/*
 * Splash screen whose GameStart opens the game screen class stored in HotupdateModel and then
 * closes itself.
 */
package com.selreria.sdk.gamesdk;

import android.content.Intent;

import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateConst;

/**
 *  - 启动界面：游戏准备就绪后进入游戏界面
 */
public class GameSplashActivity extends SelreriaSplashActivity {

    @Override
    protected void GameStart() {
        startActivity(new Intent(this, HotupdateConst.getModel().gameCanvansClass));
        // Finishing the splash means Back from the game screen does not return to it.
        finish();
    }
}
