/*
 * Hosts the game page in an X5WebView. onCreate inflates the layout and registers two JavaScript
 * bridges on the web view. It also attaches a hidden long-press debug menu and schedules the
 * splash overlay to hide after five seconds. A subclass must override defaultAndroidJSSet to
 * supply the bridge class. Several debug actions restart the app through the splash activity class
 * held by the hot-update model. The back key asks for confirmation before calling
 * ActivityCollector.exitApp.
 */
package com.selreria.sdk.gamesdk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.selreria.sdk.gamesdk.core.mvc.Factory;
import com.selreria.sdk.gamesdk.core.x5webview.SelreriaWebViewClient;
import com.selreria.sdk.gamesdk.core.x5webview.X5WebView;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateConst;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateModel;
import com.tencent.smtt.sdk.WebSettings;

import java.lang.reflect.InvocationTargetException;
import java.util.Timer;
import java.util.TimerTask;

public class SelreriaGameCanvansActivity extends BaseActivity {
    public ConstraintLayout mainLayout;
    public ImageView splashImage;
    public LinearLayout progressLayout;
    public X5WebView webView;
    public VideoView videoView;

    /**
     * Order matters: the debug dialog's listener dispatches on each entry's index, 0 to 4, so
     * inserting or moving an entry changes which action runs.
     */
    protected static String[] menuItems = {"重新加载页面", "修复游戏版本", "打开控制台","打开控制台并重启","X5Core"};
    protected AlertDialog.Builder debugToolAlert;
    /**
     * Hold time in milliseconds, here 15 000, that must pass between ACTION_DOWN and a later
     * ACTION_MOVE before the debug menu opens; it is public static so it can be changed from
     * outside.
     */
    public static long DEBUG_TOUCH_LONG_CLICK_TIME = 15 * 1000;

    /**
     * Time of the latest ACTION_DOWN, reset to 0 on ACTION_UP.
     */
    protected long debugTouchDownFlag = 0;
    /**
     * Set when the menu is shown so further moves in the same gesture don't show it again; cleared
     * on ACTION_UP.
     */
    protected boolean isAlertOpenning = false;
    /**
     * Created on first use by openDebugX5Page and set back to null by closeDebugX5Page.
     */
    protected X5WebView debugX5 = null;
    protected Button debugX5BackBtn = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.selreria_game_activity_canvans);

        this.splashImage = findViewById(R.id.splashImg);
        this.mainLayout = findViewById(R.id.mainLayout);
        this.progressLayout = findViewById(R.id.progressLayout);
        this.videoView = findViewById(R.id.video);
        // Stays hidden until playvideo shows it.
        videoView.setVisibility(View.INVISIBLE);

        // Must run before setDebugTool, which attaches its touch listener to the webView field
        // assigned here.
        this.initWebView();

        this.setDebugTool(this.webView);

        //5秒后自动关闭开屏动画
        TimerTask task = new TimerTask() {
            public void run() {
                // A Timer task runs on the timer's own thread, so the view changes are posted to
                // the UI thread.
                SelreriaGameCanvansActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Acts only while the splash is still visible, so an earlier hide is left
                        // as it is.
                        if (SelreriaGameCanvansActivity.this.splashImage.getVisibility() == View.VISIBLE) {
                            SelreriaGameCanvansActivity.this.splashImage.setVisibility(View.INVISIBLE);
                            SelreriaGameCanvansActivity.this.progressLayout.setVisibility(View.INVISIBLE);
                            SelreriaGameCanvansActivity.this.videoView.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        };
        Timer timer = new Timer();
        timer.schedule(task, 5000);
    }

    /**
     * Makes the video view visible even when url is empty; only a non-empty url starts playback
     * from the start, and the completion listener hides the view when playback ends.
     */
    public void playvideo(String url){
        videoView.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(url)) {
            videoView.setVideoPath(url);
            videoView.seekTo(0);
            videoView.requestFocus();
            videoView.start();
            //播放完成回调
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    videoView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Installs the long-press detector on view and builds the menu dialog. The builder is assigned
     * after the listener is set, but the listener reads debugToolAlert only on move events, when
     * the field is already set.
     */
    protected void setDebugTool(View view){
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        debugTouchDownFlag = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        isAlertOpenning = false;
                        debugTouchDownFlag = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if( isAlertOpenning ) break;
                        long curTime = System.currentTimeMillis();
                        // Example: down at t=1 000 and a move at t=16 500 gives 15 500 > 15 000,
                        // so the menu opens; moves before t=16 001 do nothing.
                        if ( curTime - debugTouchDownFlag > DEBUG_TOUCH_LONG_CLICK_TIME) {
                            isAlertOpenning = true;
                            Log.d("","打开调试器");
                            debugToolAlert.show();
                        }
                        break;
                }
                // Returning false lets the view still handle every touch, so the game keeps
                // working during the gesture.
                return false;
            }
        });
        this.debugToolAlert = new AlertDialog.Builder(this);
        this.debugToolAlert.setItems(menuItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // The empty suffix reloads the game page with only the channel_id and
                        // paymod parameters.
                        SelreriaGameCanvansActivity.this.loadGame("");
                        break;
                    case 1:
                        // Stores 0 as the local version before restarting through the splash
                        // screen.
                        HotupdateConst.getModel().setLocalVersion(SelreriaGameCanvansActivity.this,0);
                        SelreriaGameCanvansActivity.this.appRestart();
                        break;
                    case 2:
                        // Creates the console only once per page by checking window.apkVConsole;
                        // the page must already define VConsole.
                        webView.loadUrl("javascript: if(!window.apkVConsole)window.apkVConsole = new VConsole();");
                        break;
                    case 3:
                        // The cast requires the web view's client to be a SelreriaWebViewClient,
                        // or it throws ClassCastException.
                        SelreriaWebViewClient webviewClient = (SelreriaWebViewClient) webView.getWebViewClient();
                        webviewClient.isFirstLoaded = true;
                        HotupdateConst.getModel().isOpenVConsole = true;
                        SelreriaGameCanvansActivity.this.appRestart();
                        break;
                    case 4:
                        SelreriaGameCanvansActivity.this.openDebugX5Page();
                        break;
                    default:
                }
            }
        });
    }
    /**
     * After a 300 ms delay, starts the splash activity class held by the hot-update model and
     * finishes this activity; both calls run on the Timer thread.
     */
    protected void appRestart(){
        TimerTask task = new TimerTask() {
            public void run() {
                Intent intent=new Intent(SelreriaGameCanvansActivity.this,HotupdateConst.getModel().gameSplashActivityClass);
                SelreriaGameCanvansActivity.this.startActivity(intent);
                SelreriaGameCanvansActivity.this.finish();
            }
        };
        Timer timer = new Timer();
        long delay = 300;
        timer.schedule(task, delay);
    }

    /**
     * Looks up the web view and registers the subclass's bridge as AndroidJs and an AndroidSysJs
     * instance. Any reflection failure, including the Error thrown by the base
     * defaultAndroidJSSet, is printed, and neither bridge is registered.
     */
    protected void initWebView() {
        this.webView = findViewById(R.id.webview);
        try {
            Class androidJsClass = defaultAndroidJSSet();
            // The bridge class needs a public constructor that takes a Context; this activity is
            // passed to it.
            Object obj = androidJsClass.getConstructor(Context.class).newInstance(this);
            this.webView.addJavascriptInterface(obj, "AndroidJs");
            this.webView.addJavascriptInterface(new AndroidSysJs(this),"AndroidSysJs");
        }catch (Error | NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public void loadUrl(String url) {
        this.webView.loadUrl(url);
    }

    protected void loadGame(String x5webview) {
        HotupdateModel model = (HotupdateModel)Factory.getInstance().M(HotupdateConst.ID);
        String packageName = model.packageName;
        String channel_id = model.channel_id;
        String paymod = model.payMod;
        webView.loadUrl("file:///data/data/"+packageName+"/files/game/index.html?channel_id="+channel_id+"&paymod="+paymod+x5webview);
    }

    /// 调试助手 ///
    protected void openDebugX5Page() {

        // The web view and back button are built once and reused until closeDebugX5Page clears
        // them.
        if(debugX5==null) {
            debugX5 = new X5WebView(this);
            this.debugX5BackBtn = new Button(this);
            this.debugX5BackBtn.setText("返回");
            this.debugX5BackBtn.setX(100);
            this.debugX5BackBtn.setY(100);
            this.debugX5BackBtn.setClickable(true);
            this.debugX5BackBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelreriaGameCanvansActivity.this.closeDebugX5Page();
                }
            });
        }
        this.debugX5.setBackgroundColor(getResources().getColor(R.color.write));
        // Added as the newest children of mainLayout; the button is added last so it sits over the
        // page at (100,100).
        this.mainLayout.addView(this.debugX5);
        this.mainLayout.addView(this.debugX5BackBtn);
        this.debugX5.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        this.debugX5.loadUrl("http://debugx5.qq.com/");
    }

    /**
     * Does nothing if the page isn't open; otherwise it removes both views and drops the
     * references, so the next open builds new ones.
     */
    protected void closeDebugX5Page() {
        if(this.debugX5!=null){
            this.mainLayout.removeView(this.debugX5);
            this.mainLayout.removeView(this.debugX5BackBtn);
            this.debugX5 = null;
            this.debugX5BackBtn = null;
        }
    }

    // 子类需返回 AndroidJs 接口类
    protected Class defaultAndroidJSSet() {
        // The base version always throws, so every subclass must override it.
        throw new Error("请在继承类中返回AndroidJs的类文件");
    }

    /// 启动图 ///
    public void setSplashImage(Drawable bitmap) {
        this.splashImage.setImageDrawable(bitmap);
    }

    @Override
    public void onBackPressed(){
        // Confirming calls ActivityCollector.exitApp, and cancelling only dismisses the dialog;
        // super.onBackPressed is not called, so back never closes the activity directly.
        AlertDialog.Builder tishi = new AlertDialog.Builder(this);
        tishi.setTitle("游戏将退出");
        tishi.setMessage("您确定要退出游戏吗?");
        tishi.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityCollector.exitApp();
            }
        });
        tishi.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        tishi.show();//显示提示框
    }

    @Override
    protected void onResume() {
        // On each resume, if the client's isWxpay flag is set, its payWebview is removed from
        // mainLayout.
        SelreriaWebViewClient webViewClient = ((SelreriaWebViewClient) webView.getWebViewClient());
        if ( webViewClient.isWxpay ) {
            this.mainLayout.removeView(webViewClient.payWebview);
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
