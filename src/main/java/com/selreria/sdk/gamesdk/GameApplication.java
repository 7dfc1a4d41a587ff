/*
 * Runs at process start to set up hot update. It makes sure a controller is registered under
 * HotupdateConst.ID, then fills the shared HotupdateModel with values from resources, device info
 * and the activity classes that the rest of the SDK launches. The splash, game and error screens
 * read these class fields instead of naming the classes themselves, so the fields must be set
 * before any of those screens starts.
 */
package com.selreria.sdk.gamesdk;

import android.app.Application;
import android.os.Build;

import com.selreria.sdk.gamesdk.core.mvc.Factory;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateConst;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateController;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateModel;

/**
 *  - 启动：注册热更新控制器，并把 res/values/settings.xml 的设置填入 HotupdateModel
 */
public class GameApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Skips registration when a controller is already held under this ID, so an existing one
        // is not replaced.
        if (Factory.getInstance().C(HotupdateConst.ID) == null) {
            Factory.getInstance().registerController(HotupdateConst.ID, new HotupdateController());
        }
        HotupdateModel model = HotupdateConst.getModel();
        model.requestUrl = getString(R.string.selreria_request_url);
        model.mini_id = getResources().getInteger(R.integer.selreria_mini_id);
        model.firstUnzipVerId = getString(R.string.selreria_first_unzip_ver_id);
        model.channel_id = getString(R.string.selreria_channel_id);
        model.payMod = getString(R.string.selreria_pay_mod);
        model.packageName = getPackageName();
        // Builds the manufacturer, the model, the word Android and the release number, separated
        // by single spaces.
        model.system_info = Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
        // GameSplashActivity and SelreriaWebViewClient start these classes through the model.
        model.gameSplashActivityClass = GameSplashActivity.class;
        model.gameCanvansClass = GameCanvansActivity.class;
        model.gameLoadErrorActivityClass = SelreriaGameLoadErrorActivity.class;
    }
}
