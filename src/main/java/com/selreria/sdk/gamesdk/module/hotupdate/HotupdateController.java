/*
 * Drives the splash-screen update sequence. On first launch it copies the bundled game.zip out of
 * assets and unzips it; on later launches it goes straight to asking the server for version data.
 * With that data it binds and starts the download service and compares the server version id with
 * the locally stored one. A newer version is downloaded and unzipped; otherwise the missing
 * patches of the current version are fetched one per pass, each unzip ending in checkPatchs again.
 * All downloads share one Intent whose extras are rewritten per request, and the type passed to
 * startUnzip decides what the model records after extraction.
 */
package com.selreria.sdk.gamesdk.module.hotupdate;

import android.app.Activity;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.selreria.sdk.gamesdk.SelreriaSplashActivity;
import com.selreria.sdk.gamesdk.core.download.DownloadService;
import com.selreria.sdk.gamesdk.core.download.DownloadServiceConnection;
import com.selreria.sdk.gamesdk.core.mvc.BaseController;
import com.selreria.sdk.gamesdk.core.utils.IUnZipListener;
import com.selreria.sdk.gamesdk.core.utils.Tools;
import com.selreria.sdk.gamesdk.core.utils.ZipFileUtil;
import com.selreria.sdk.gamesdk.module.hotupdate.data.PatchData;
import com.selreria.sdk.gamesdk.module.hotupdate.data.VersionData;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;

import org.json.JSONObject;

public class HotupdateController extends BaseController {

    public HotupdateModel mod = null;
    public HotupdateService service = null;
    public DownloadServiceConnection downloadServiceConnection = null;
    protected Intent downloadServiceIntent;
    protected IHotUpdateListener hotUpdateListener = null;
    protected SelreriaSplashActivity splashActivity = null;
    protected int mini_id = 0;

    /**
     * The returned model and service are cast back to their concrete types, so mod and service are
     * in place before startHotupdate runs.
     */
    public HotupdateController () {

        this.mod = (HotupdateModel) this.setModel(new HotupdateModel());
        this.service = (HotupdateService) this.setService(new HotupdateService());
    }

    /**
     * Must be called before any other method, because every later step reads the activity,
     * connection and listener stored here. The intent is reset to null so the error dialog skips
     * unbinding until startDownloadService has created it.
     */
    public void startHotupdate(SelreriaSplashActivity activity, IHotUpdateListener listener){

        this.hotUpdateListener = listener;
        this.splashActivity = activity;
        this.downloadServiceConnection = new DownloadServiceConnection(this.splashActivity);
        this.downloadServiceIntent = null;
        // The flag defaults to true when never written, so a fresh install always takes the
        // bundled-archive branch.
        boolean isFirstStart = this.mod.isFirstStart(activity);

        if ( isFirstStart ) {

            this.startFirstUnzip();
        }
        else {

            this.startCheckVersion();
        }
    }


    protected void startFirstUnzip() {

        // The copy is expected to land in the download folder under getFilesDir, which is where
        // game_zip is looked up next.
        Tools.copyAssetAndWrite(this.splashActivity, "game.zip");

        File game_zip = new File(new File(this.splashActivity.getFilesDir().getAbsolutePath()+ "/download/"), "game.zip");

        // firstUnzipVerId must hold a number before this runs; the model's default empty string
        // makes parseInt throw.
        int verId = Integer.parseInt(this.mod.firstUnzipVerId);
        // > 解压
        startUnzip(game_zip, verId, "first");
    }

    /**
     * Extracts file into HotupdateConst.GAME_ROOT_PATH and then advances according to type,
     * recording resId as the version or patch id. The extraction is posted to the UI thread, and
     * each listener callback posts its own UI changes through runOnUiThread.
     */
    public void startUnzip(File file, int resId, String type) {

        splashActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                Log.w("开始解压", type + " " + resId);

                try {
                    // Any exception thrown by unZip is caught below and shown in the retry dialog.
                    ZipFileUtil.unZip(file, HotupdateConst.GAME_ROOT_PATH, new IUnZipListener() {
                        @Override
                        public void onStartUnZip(File zipfile) {

                            splashActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    splashActivity.msgTxt.setText("正在解压版本包...");
                                    splashActivity.progressBar.setVisibility(View.VISIBLE);
                                    splashActivity.progressBar.setProgress(0);
                                }
                            });
                        }

                        @Override
                        public void onProgressUnZip(final int current, final int total) {

                            final DecimalFormat df = new DecimalFormat("#");

                            splashActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // The bar rounds up but the text uses DecimalFormat "#", which
                                    // rounds half-even: current 1 of total 3 gives 33.33, so the
                                    // bar shows 34 and the text shows "33%".
                                    int percent = (int) Math.ceil((float) current / total * 100);

                                    splashActivity.progressBar.setProgress(percent);
                                    splashActivity.progressTxt.setText(df.format((float) current / total * 100) + "%");
                                }
                            });
                        }

                        @Override
                        public void onEndUnZip(File zipFile) {

                            Log.w("解压完成", "patch " + resId);

                            // The archive is removed once extracted, including the game.zip copied
                            // from assets on first start.
                            zipFile.delete();

                            splashActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    splashActivity.msgTxt.setText("");
                                    splashActivity.progressBar.setProgress(100);
                                    splashActivity.progressTxt.setText("100%");

                                    // "first" marks first start done and records the bundled
                                    // version, then asks the server. "version" records the new
                                    // version, which also clears the patch record, then looks for
                                    // patches. "patch" appends the id and looks again, so patches
                                    // install one per pass. Any other type stops the flow here.
                                    switch (type) {
                                        case "first":

                                            mod.setFirstStartFlag(splashActivity);
                                            mod.setLocalVersion(splashActivity, resId);
                                            startCheckVersion();
                                            break;

                                        case "version":

                                            mod.setLocalVersion(splashActivity, resId);
                                            checkPatchs();
                                            break;

                                        case "patch":

                                            mod.addLocalPatchID(splashActivity, resId);

                                            checkPatchs();
                                            break;
                                    }
                                }
                            });

                        }

                        @Override
                        public void onUnZipError(String title, final String postMsg) {

                            // Any unzip failure ends in the same dialog, whose button restarts the
                            // activity.
                            showErrAlert(splashActivity, title, postMsg, "重试");
                        }
                    });
                }
                catch(Exception e) {

                    e.printStackTrace();

                    showErrAlert(splashActivity, "解压发生错误", e.toString(), "重试");
                }
            }

        });


    }

    /**
     * The service stores the parsed VersionData in mod.version_data before calling
     * onSuccessResponse, which is why the callback below reads the model rather than its data
     * argument.
     */
    protected void startCheckVersion() {

        splashActivity.msgTxt.setText("正在请求版本数据...");
        splashActivity.progressTxt.setText("");
        splashActivity.progressBar.setVisibility(View.INVISIBLE);

        // > 获取游戏版本号及资源地址
        this.service.getGameVersion(this.mod.mini_id, new IHotupdateServiceResponse() {

            @Override
            public void onSuccessResponse(JSONObject data) {

                Log.d("debug:", mod.version_data.toString());

                // The response arrives on an OkHttp callback, so work moves to the UI thread. The
                // service must be started before checkVersion, because both download methods put
                // extras on the intent created in startDownloadService.
                splashActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // > 开启文件下载服务
                        startDownloadService();

                        // > 检查版本
                        checkVersion();
                    }
                });

            }

            @Override
            public void onErrorCode(int errCode, String postMsg) {
                showErrAlert(splashActivity, "错误码" + errCode, postMsg, "重试");
            }

            // > 异步请求错误
            @Override
            public void onRequestFailure(IOException e) {

                // Only this exact message gets the network-state text. Every other IOException
                // shows its own toString, including JSON parse errors the service wraps as
                // IOException.
                if ( "No route to host".equals(e.getMessage()) ) {

                    showErrAlert(splashActivity,"网络连接失败", "无法获取游戏版本数据,请检查网络状态", "重试");
                }
                else {
                    showErrAlert(splashActivity, "网络请求错误", e.toString(), "重试");
                }
            }
        });
    }

    // > 下载文件服务 绑定
    protected void startDownloadService() {

        splashActivity.msgTxt.setText("正在启动下载服务器...");

        // This intent object is kept and reused by both download methods, which add extras to it
        // and start the service again.
        downloadServiceIntent = new Intent(this.splashActivity, DownloadService.class);

        boolean bindResult = splashActivity.bindService(downloadServiceIntent, this.downloadServiceConnection, Service.BIND_AUTO_CREATE);

        if (bindResult) {

            splashActivity.startService(downloadServiceIntent);
        }
        else {
            splashActivity.msgTxt.setText("bindService error!");
        }
    }

    /**
     * Called when the patch check finds nothing left, and from the error dialog once the intent
     * exists.
     */
    protected void unbindDownloadService() {

        splashActivity.unbindService(this.downloadServiceConnection);
    }

    /**
     * Server id 4 with local 3 downloads the version package; with local 4 it goes to patches. An
     * unrecorded local version reads as 0, so any positive server id downloads a full package.
     */
    protected void checkVersion() {

        splashActivity.msgTxt.setText("正在检测版本..");

        int localVersion = this.mod.getLocalVersion(this.splashActivity);

        // > 服务器版本 > 本地版本   开始下载版本包
        if ( this.mod.version_data.id > localVersion ) {

             this.startDownloadVersionZIP(this.mod.version_data);
        }
        else {

            checkPatchs();
        }
    }

    /**
     * Starts at most one patch download per call and breaks out; the unzip of that patch calls
     * back here. Only when no patch qualifies does flag stay true, ending the update.
     */
    protected void checkPatchs() {

        boolean flag = true;

        splashActivity.msgTxt.setText("正在检测补丁.");

        // With no record stored this is a one-element array holding an empty string, which matches
        // no patch id.
        String [] localPatchIds = this.mod.getLocalPatchIds(this.splashActivity);
        int localVersionId = this.mod.getLocalVersion(this.splashActivity);

        for (PatchData patchData : this.mod.version_data.patchs) {

            // 没有该补丁且与当前版本对应
            if ( !Arrays.asList(localPatchIds).contains( "" + patchData.id ) && patchData.parent.id == localVersionId  ) {

                Log.w("开始下载", "patch " + patchData.id);

                flag = false;
                this.startDownloadPatchZIP(patchData);

                break;
            }
        }

        if ( flag ) {

            splashActivity.msgTxt.setText("");
            splashActivity.progressTxt.setText("");
            splashActivity.progressBar.setVisibility(View.INVISIBLE);

            // The service is released before the listener is told, so the listener runs with no
            // binding held.
            this.unbindDownloadService();
            if ( this.hotUpdateListener != null ) this.hotUpdateListener.onUpdateComplete();
        }
    }

    /**
     * The "type" extra is one of the values startUnzip switches on, and resId is the id it
     * records.
     */
    private void startDownloadVersionZIP(VersionData vdata) {

        splashActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                splashActivity.msgTxt.setText("正在下载[" + vdata.id +"]版本包...");
                splashActivity.progressBar.setVisibility(View.VISIBLE);
                splashActivity.progressTxt.setText("");
            }
        });

        // The same intent object is reused, so these puts replace the extras of any earlier
        // download request.
        downloadServiceIntent.putExtra("downloadUrl", vdata.path);
        downloadServiceIntent.putExtra("type", "version");
        downloadServiceIntent.putExtra("resId", vdata.id);

        splashActivity.startService(downloadServiceIntent);
    }

    private void startDownloadPatchZIP(PatchData pdata) {

        splashActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                splashActivity.msgTxt.setText("正在下载[" + pdata.id +"]补丁包...");
                splashActivity.progressBar.setVisibility(View.VISIBLE);
                splashActivity.progressTxt.setText("");
            }
        });

        downloadServiceIntent.putExtra("downloadUrl", pdata.path);
        downloadServiceIntent.putExtra("type", "patch");
        downloadServiceIntent.putExtra("resId", pdata.id);

        splashActivity.startService(downloadServiceIntent);
    }

    /**
     * 错误提示框
     * @param activity
     * @param title 标题
     * @param msg 错误信息
     * @param btnTitle 按钮名称
     */
    public void showErrAlert(Activity activity,@NonNull String title,@NonNull String msg,@Nullable String btnTitle ){

        // A null activity makes the call a silent no-op.
        if(activity == null){
            return;
        }
        //查出最外层得activity
        Activity rootActivity = activity;
        // Walks the parent chain so the dialog and restart act on the outermost activity when this
        // one is embedded.
        while (rootActivity.getParent() != null){
            rootActivity = rootActivity.getParent();
        }
        final Activity finalRootActivity = rootActivity;
        final String btnTitle1 = btnTitle == null ? "确定" : btnTitle;

        finalRootActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //弹出提示框
                AlertDialog.Builder builder = new AlertDialog.Builder(finalRootActivity);
                builder.setTitle(title);
                builder.setMessage(msg);
                builder.setPositiveButton(btnTitle1, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                        Toast.makeText(finalRootActivity, "已提交错误信息", Toast.LENGTH_SHORT).show();
                        // A null intent means startDownloadService never ran, so there is no
                        // binding to release.
                        if (downloadServiceIntent != null) unbindDownloadService();
                        // Finishing and restarting with the launching intent gives a fresh start
                        // of the same activity; the zero transitions around finish suppress the
                        // exit and enter animations.
                        Intent intent = finalRootActivity.getIntent();
                        finalRootActivity.overridePendingTransition(0, 0);//不设置进入退出动画
                        finalRootActivity.finish();
                        finalRootActivity.overridePendingTransition(0, 0);
                        finalRootActivity.startActivity(intent);
                    }
                });
                builder.show();
            }
        });
    }
}
