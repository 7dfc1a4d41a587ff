/*
 * Lets ActivityCollector.exitApp reach every screen built on this class, because each instance
 * stays listed from onCreate until onDestroy.
 */
package com.selreria.sdk.gamesdk;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 *  - 所有界面的基类：创建时加入 ActivityCollector，销毁时移出
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCollector.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityCollector.removeActivity(this);
    }
}
