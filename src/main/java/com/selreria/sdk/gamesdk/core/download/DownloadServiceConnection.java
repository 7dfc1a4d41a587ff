/*
 * Connects the splash screen to a bound download service. When the binder arrives, it gets the
 * service and registers one listener, whose events drive the splash UI and the hot-update
 * controller. Progress events are posted to the UI thread to update the bar and the megabyte text.
 * Completion waits briefly, marks the bar full and passes the file to the controller for
 * unzipping. Failures and load errors show a retry alert and then call downloadAgain, which
 * subclasses can override. Every callback shares the activity given to the constructor.
 */
package com.selreria.sdk.gamesdk.core.download;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.selreria.sdk.gamesdk.SelreriaSplashActivity;
import com.selreria.sdk.gamesdk.core.mvc.Factory;
import com.selreria.sdk.gamesdk.core.utils.ZipFileUtil;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateConst;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateController;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 *  - 下载服务 连接类
 *
 */
public class DownloadServiceConnection implements ServiceConnection {
    protected SelreriaSplashActivity activity;
    protected int times = 0;

    public DownloadServiceConnection(SelreriaSplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The cast holds only when the bound service returns a DownloadService.Binder. Any other
        // binder makes it throw ClassCastException.
        DownloadService.Binder binder = (DownloadService.Binder) iBinder;
        DownloadService service = binder.getService();
        //这里调用服务里面的接口
        service.setListener(new IDownloadCallBackListener(){
            @Override
            public void onStart(int id, String url, String savepath) {
            }
            @Override
            public void onFailure(IOException e, int id, String url, String savepath) {
                ((HotupdateController)Factory.getInstance().C(HotupdateConst.ID)).showErrAlert(activity, "下载出现异常", e.toString(), "重试");
                downloadAgain(id, url, savepath);
            }
            @Override
            public void onProgress(int id, final String url, final float current, final float max) {
                activity.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        // The percentage is rounded up. For example, current 512 with max 2048
                        // gives ceil(25.0) = 25, and current 513 gives 26.
                        activity.setProgressValue((int)Math.ceil((current/max)*100), true);
                        // Byte counts are divided by 1024 twice to give megabytes with two
                        // decimals. For example, 1572864 bytes shows as 1.50.
                        String progress_txt = String.format("%.2f", current/1024/1024);
                        String total_txt = String.format("%.2f", max/1024/1024);
                        activity.progressTxt.setText(progress_txt + "Mb / " + total_txt + "Mb");
                    }
                });
            }
            @Override
            public void onComplete(int id, final String type, final File file) {
                // A one-shot timer delays the UI update and the unzip by 100 ms. The task then
                // cancels its own timer so the timer thread can end.
                Timer timer = new Timer();
                TimerTask task = new TimerTask(){
                    @Override
                    public void run() {
                        activity.runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                activity.msgTxt.setText("下载完成");
                                activity.setProgressValue(100,true);
                                activity.progressTxt.setText("");

                                //解压
                                HotupdateController controller = (HotupdateController)Factory.getInstance().C(HotupdateConst.ID);
                                Log.w("开始下载", "文件大小"+ ZipFileUtil.getZipFileSize(file));
                                // The zip file, together with the download id and type from the
                                // service, goes to the controller, which takes over unpacking.
                                controller.startUnzip(file, id, type);
                            }
                        });
                        timer.cancel();
                    }
                };
                timer.schedule(task, 100);

            }
            @Override
            public void onLoadError(int id, final String url, String savepath, final String msg) {
                // 显示错误框 重试
                activity.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        HotupdateController controller = HotupdateConst.getController();
                        controller.showErrAlert(activity, "网络不稳定", "[id:"+id+"] "+msg, "重试");
                    }
                });

                // The retry request is made right after the alert is posted, without waiting for
                // the user. The base implementation of downloadAgain does nothing.
                downloadAgain(id, url, savepath);
            }
        });
    }

    /**
     * 重试
     */
    protected void downloadAgain(int id, String url, String savepath) {

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
