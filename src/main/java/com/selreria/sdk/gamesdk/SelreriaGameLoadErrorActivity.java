/*
 * Shown when the game's built-in resources fail to load. The repair button stores 0 as the
 * hot-update model's local version and shows a toast. After 300 ms on a Timer thread, it starts
 * the model's game splash activity class and finishes this screen.
 */
package com.selreria.sdk.gamesdk;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.selreria.sdk.gamesdk.core.mvc.Factory;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateConst;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateModel;

import java.util.Timer;
import java.util.TimerTask;

/// 游戏内置资源加载错误
public class SelreriaGameLoadErrorActivity extends BaseActivity implements View.OnClickListener {

    public ImageView bgImage;
    public Button   fixButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selreria_game_activity_webview_loaderror);

        this.fixButton = findViewById(R.id.btn);
        this.fixButton.setOnClickListener(this);
        this.bgImage = findViewById(R.id.bgImage);
    }

    /// layout 设置 ///
    // 设置背景
    public void setBackgroundImage(Drawable bitmap) {
        // Must be called after onCreate has looked up bgImage, or the field is still null.
        this.bgImage.setImageDrawable(bitmap);
    }

    // 修复游戏资源
    @Override
    public void onClick(View v) {
        // This is the same model the splash flow reads, fetched from Factory by HotupdateConst.ID.
        HotupdateModel model = (HotupdateModel)Factory.getInstance().M(HotupdateConst.ID);
        model.setLocalVersion(this, 0);

        Toast toast = Toast.makeText(this, "已修复", Toast.LENGTH_SHORT);
        toast.show();

        TimerTask task = new TimerTask() {
            public void run() {
                // model is effectively final, so the anonymous task can capture it from onClick.
                Intent  intent=new Intent(SelreriaGameLoadErrorActivity.this, model.gameSplashActivityClass);

                SelreriaGameLoadErrorActivity.this.startActivity(intent);
                SelreriaGameLoadErrorActivity.this.finish();
            }
        };
        Timer timer = new Timer();
        long delay = 300;
        timer.schedule(task, delay);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
