/*
 * Runs the startup sequence before the game. It creates the internal storage folders, waits for a
 * network, requests permissions, runs the hot update and then prepares the X5 web engine. Each
 * step calls the next from its callback or dialog, so the chain restarts only through
 * step01_preInspection. Two flags guard the end: the update callback sets isVersionReady, and each
 * engine path sets isX5WebviewReady. tryGameStart calls the overridable GameStart only when both
 * flags are true. The static initedX5Environment keeps later instances in the same process from
 * starting engine initialisation again.
 */
package com.selreria.sdk.gamesdk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.selreria.sdk.gamesdk.core.download.DownloadService;
import com.selreria.sdk.gamesdk.core.mvc.Factory;
import com.selreria.sdk.gamesdk.core.utils.APNUtil;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateConst;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateController;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateModel;
import com.selreria.sdk.gamesdk.module.hotupdate.IHotUpdateListener;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelreriaSplashActivity extends BaseActivity {
    public LinearLayout loadingBox;
    public TextView  msgTxt;
    public TextView  progressTxt;
    public ProgressBar progressBar;
    public ImageView bgImage;

    /**
     * Cleared at the start of each version sync and set when the hot update reports completion.
     */
    public Boolean   isVersionReady = false;
    public Boolean   isX5WebviewReady = false;
    /**
     * Static, so it lasts across instances in the same process; it is set just before
     * initX5Environment is called.
     */
    public static Boolean initedX5Environment = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.selreria_game_activity_splash);

        loadingBox = findViewById(R.id.loadingBox);
        msgTxt  = findViewById(R.id.msg);
        progressTxt  = findViewById(R.id.progressTxt);
        progressBar = findViewById(R.id.progressBar);
        bgImage = findViewById(R.id.bgImage);

        progressTxt.setText("");
        msgTxt.setText("");
        progressBar.setProgress(0);
        // Hidden here until step01_preInspection shows it again.
        hideLoadingBox();

        step01_preInspection();
    }

    /// 步骤01 前置检查（目录、权限） ///
    protected void step01_preInspection(){
        // First step of the chain; it runs again when the user asks to re-grant after refusing
        // permissions.
        showLoadingBox();
        progressBar.setVisibility(View.INVISIBLE);
        progressTxt.setText("");
        msgTxt.setText("正在检查权限...");

        //设置游戏资源存取目录
        HotupdateConst.BLACKTECH_HOT_UPDATE_FILE_PATH = getBaseContext().getFilesDir().getAbsolutePath() + "/download/";
        // Downloads and game files both live under the app's internal files dir, which getFilesDir
        // creates if needed; this is why a single mkdir per folder is enough.
        DownloadService.SAVE_PATH = HotupdateConst.BLACKTECH_HOT_UPDATE_FILE_PATH;
        HotupdateConst.GAME_ROOT_PATH = getBaseContext().getFilesDir().getAbsolutePath() + "/game/";

        //游戏资源目录是否存在
        File gameDir = new File(HotupdateConst.GAME_ROOT_PATH);
        if (!gameDir.exists()) {
            gameDir.mkdir();
        }
        //下载用临时目录
        File downloadDir = new File(DownloadService.SAVE_PATH);
        if (!downloadDir.exists()) {
            downloadDir.mkdir();
        }

        checkNetState(this);
    }

    /**
     * Without a network, shows a dialog whose retry button checks again, looping until a
     * connection exists; only then does it go on to permissions.
     */
    public void checkNetState(Context context) {
        if( !APNUtil.isNetworkAvailable(context)) {
            new AlertDialog.Builder(context).setTitle("提示")
                    .setMessage("当前没有连接网络，请连接网络后再尝试")
                    .setNegativeButton("重试", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            checkNetState(context);
                        }
                    }).create().show();
            return;
        }
        checkPermission();
    }

    // 申请访问权限
    public static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE",
            "android.permission.CHANGE_NETWORK_STATE",
            "android.permission.GET_TASKS"
    };
    /**
     * Checks only WRITE_EXTERNAL_STORAGE. If it is granted, the chain goes straight to version
     * sync. Otherwise the whole PERMISSIONS_STORAGE list is requested with code 1, and the chain
     * continues in onRequestPermissionsResult.
     */
    private void checkPermission(){
        try {
            //检测是否有写的权限
            int permission = ActivityCompat.checkSelfPermission(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE");
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // 没有写的权限，去申请写的权限，会弹出对话框
                ActivityCompat.requestPermissions(this,PERMISSIONS_STORAGE, 1);
            } else {
                step02_syncVersion();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
        //处理权限请求的响应
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 取得权限，进行操作
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only grantResults[0] is checked, the result for the first permission in the
            // requested list; requestCode is not checked.
            msgTxt.setText("授权成功");
            step02_syncVersion();
        }else{
            new AlertDialog.Builder(this).setTitle("警告")
                    .setMessage("授权权限失败，无法正常进行游戏！")
                    .setPositiveButton("重新授权", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            step01_preInspection();
                        }
                    })
                    .setNegativeButton("退出游戏", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Refusal lets the user start over from step01_preInspection or finish
                            // and end the process with System.exit(0).
                            SelreriaSplashActivity.this.finish();
                            System.exit(0);

                        }
                    })
                    .create().show();
        }
    }

    /// 步骤02 检测其他资源版本的和客户端之间的差异 ///
    protected void step02_syncVersion(){

        msgTxt.setText("");
        progressTxt.setText("");
        msgTxt.setText("正在检测版本...");
        // Both flags are reset so a repeated sync waits for both steps again.
        isVersionReady = isX5WebviewReady = false;

        //热更新步骤
        HotupdateController selreriaHotupdate = (HotupdateController)Factory.getInstance().C(HotupdateConst.ID);
        // onUpdateComplete renders the version text, marks the version ready and only then starts
        // the engine step, so isVersionReady is always set before any engine path can call
        // tryGameStart.
        selreriaHotupdate.startHotupdate(this, new IHotUpdateListener() {
            @Override
            public void onUpdateComplete() {
                //更新文字显示
                SelreriaSplashActivity.this.renderVersionTxt();
                isVersionReady = true;
                SelreriaSplashActivity.this.preInitX5Enviroment();
            }
        });
    }

    /// 预初始化 X5 核心///
    protected void preInitX5Enviroment() {
        msgTxt.setText("正在初始化引擎...");
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        setProgressValue(0,true);
        progressTxt.setText("首次初始化引擎较慢,请耐心等候");

        //防止初始化多次x5引擎
        if( initedX5Environment ){
            // runOnUiThread runs the action at once when already on the UI thread and posts it
            // otherwise.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isX5WebviewReady = true;
                    tryGameStart();
                }
            });
            return;
        }

        // x5 初始化优化
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        QbSdk.initTbsSettings(map);
        //允许移动网络下载内核
        QbSdk.setDownloadWithoutWifi(true);
        // When X5 can already load, readiness is set at once and initX5Environment is skipped;
        // initedX5Environment stays false on this path.
        if (QbSdk.canLoadX5(this)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isX5WebviewReady = true;
                    tryGameStart();
                }
            });
            return;
        }

        // Set before the init call, so later instances take the early path even if this init
        // hasn't finished.
        initedX5Environment = true;
        //x5内核初始化接口
        QbSdk.initX5Environment(this, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                SelreriaSplashActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isX5WebviewReady = true;
                        tryGameStart();
                    }
                });

            }

            /**
             * 预初始化结束
             * @param isX5 是否使用X5内核
             */
            @Override
            public void onViewInitFinished(boolean isX5) {

            }
        });
        //设置 X5 核心下载监听器（内核下载安装回调）
        QbSdk.setTbsListener(new TbsListener() {
            @Override
            public void onDownloadFinish(int i) {
                SelreriaSplashActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SelreriaSplashActivity.this.msgTxt.setText("引擎加载完成");
                        SelreriaSplashActivity.this.progressTxt.setText("100%");
                    }
                });
            }

            @Override
            public void onInstallFinish(int i) {
                SelreriaSplashActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SelreriaSplashActivity.this.msgTxt.setText("引擎初始化完毕...");
                        SelreriaSplashActivity.this.progressTxt.setText("");
                    }
                });
            }

            // i is shown as a percentage on both the bar and the text.
            @Override
            public void onDownloadProgress(int i) {
                SelreriaSplashActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SelreriaSplashActivity.this.msgTxt.setText("正在加载引擎...");
                        SelreriaSplashActivity.this.setProgressValue(i,true);
                        SelreriaSplashActivity.this.progressTxt.setText(i+"%");
                    }
                });
            }
        });
    }

    /// 游戏准备就绪后 提供 子类重载 用于执行游戏进入代码 ///
    protected void GameStart() {

    }

    /**
     * Example: engine ready but version not ready does nothing. When both flags are true, it fills
     * the bar to 100 and calls GameStart, which is empty unless a subclass overrides it.
     */
    private void tryGameStart() {
        if ( isX5WebviewReady && isVersionReady ) {
            this.setProgressValue(100,true);
            this.GameStart();
        }
    }

    /**
     * Shows nothing when the local version is 0; otherwise it shows v.version followed by at most
     * the last three patch ids. Example: version 5 with patch ids a, b, c, d drops a and shows "
     * v.5.b.c.d". With no patch ids, the text ends in a dot: "  v.5.".
     */
    public void renderVersionTxt(){
        HotupdateModel model = (HotupdateModel)Factory.getInstance().M(HotupdateConst.ID);

        TextView versionTxt = findViewById(R.id.versionTxt);
        int local_version = model.getLocalVersion(this);
        if( local_version == 0) {
            versionTxt.setText("");
            return;
        }
        String[] patchIds = model.getLocalPatchIds(this);
        List patchIdList = new ArrayList<String>(Arrays.asList(patchIds));
        // Removes from the front, so the last three entries are kept.
        while (patchIdList.size()>3){
            patchIdList.remove(0);
        }
        versionTxt.setText("  v."+local_version+"."+TextUtils.join(".",patchIdList));
    }

    public void  hideLoadingBox(){
        this.loadingBox.setVisibility(View.INVISIBLE);
    }

    public void  showLoadingBox(){
        this.loadingBox.setVisibility(View.VISIBLE);
    }


    /// layout 操作 ///
    public void setBackgroundImage(Drawable bitmap) {
        this.bgImage.setImageDrawable(bitmap);
    }
    public void setProgressValue(float value , float max, boolean animate){
        // Truncates to a whole percent: value 1 and max 3 give 33. A max of 0 makes the float
        // division Infinity or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
        int percent = (int)((value / max) * 100);
        // The animated setProgress overload exists from API 24 (N); older versions set the value
        // without animation.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            progressBar.setProgress(percent,animate);
        } else {
            progressBar.setProgress(percent);
        }
    }
    public void setProgressValue(int value ,boolean animate){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            progressBar.setProgress(value,animate);
        } else {
            progressBar.setProgress(value);
        }
    }


}
