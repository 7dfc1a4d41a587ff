/*
 * End-to-end tests of the splash start flow: permission and network checks, unpacking the built-in
 * game, downloading and installing a version with its patches, and the alert for each failure.
 * Each test gets a new GameServer serving zips from the temporary folder and a Host pointed at it;
 * tearDown stops the server. Results are read from files under files/game, the "lock" preferences
 * holding firstStart and version, the splash's text views and the dialog on screen.
 */
package com.selreria.sdk.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selreria.sdk.gamesdk.core.download.DownloadServiceConnection;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateConst;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private GameServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = new GameServer(tmp.getRoot(), 0);
        // server() writes the URL into the shared model, so the splash's requests go to this
        // server.
        host = new Host().server(server.url());
    }

    @After
    public void tearDown() {
        server.server.stop(0);
    }

    private SelreriaSplashActivity start() throws Exception {
        // Granting first lets the flow go past the permission request.
        shadowOf(host.app).grantPermissions(SelreriaSplashActivity.PERMISSIONS_STORAGE);
        return host.launch();
    }

    private File game(String name) {
        return new File(host.app.getFilesDir(), "game/" + name);
    }

    private SharedPreferences lock() {
        return host.app.getSharedPreferences("lock", 0);
    }

    private void assertAlert(String title, String message) {
        AlertDialog dialog = host.dialog();
        assertEquals(title, Host.text(dialog, androidx.appcompat.R.id.alertTitle));
        assertEquals(message, Host.text(dialog, android.R.id.message));
    }

    @Test
    public void preInspectionMakesFoldersAndAsksForStoragePermission() throws Exception {
        // No permission is granted here, so the flow stops at the request, after the download and
        // game folders exist.
        SelreriaSplashActivity splash = host.launch();

        assertEquals("正在检查权限...", splash.msgTxt.getText().toString());
        assertTrue(new File(host.app.getFilesDir(), "download").isDirectory());
        assertTrue(new File(host.app.getFilesDir(), "game").isDirectory());
        assertEquals(SelreriaSplashActivity.PERMISSIONS_STORAGE.length, shadowOf(splash).getLastRequestedPermission().requestedPermissions.length);
    }

    @Test
    public void permissionAnswers() throws Exception {
        Host.zip(tmp.getRoot(), "1_1.zip", "index.html", "v1");
        SelreriaSplashActivity splash = host.launch();
        // Request code 1 with a grant goes on to the game screen without any dialog.
        splash.onRequestPermissionsResult(1, SelreriaSplashActivity.PERMISSIONS_STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        host.waitForStart(GameCanvansActivity.class);
        assertNull(ShadowDialog.getLatestDialog());

        splash = host.launch();
        // A denial shows the retry/exit alert while the status text stays at the permission check.
        splash.onRequestPermissionsResult(1, SelreriaSplashActivity.PERMISSIONS_STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = host.dialog();
        assertEquals("授权权限失败，无法正常进行游戏！", Host.text(dialog, android.R.id.message));
        assertEquals("重新授权", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("退出游戏", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        host.step();
        assertEquals("正在检查权限...", splash.msgTxt.getText().toString());

        // Granted before the retry click, so the repeated request succeeds and the game starts.
        shadowOf(host.app).grantPermissions(SelreriaSplashActivity.PERMISSIONS_STORAGE);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitForStart(GameCanvansActivity.class);
    }

    @Test
    public void noNetworkAsksToRetry() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // A null active network is the no-network case.
        shadowOf(manager).setActiveNetworkInfo(null);
        SelreriaSplashActivity splash = host.launch();
        AlertDialog dialog = host.dialog();
        assertEquals("当前没有连接网络，请连接网络后再尝试", Host.text(dialog, android.R.id.message));

        shadowOf(manager).setActiveNetworkInfo(network);
        // With the network back, the negative button retries, and the flow reaches the permission
        // request.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.step();
        assertNotNull(shadowOf(splash).getLastRequestedPermission());
    }

    @Test
    public void firstStartUnpacksBuiltInGame() throws Exception {
        // The server offers version 1, yet the first start installs the built-in game: index.html
        // holds the built-in text, the stored version is 1 and download/game.zip is gone.
        Host.zip(tmp.getRoot(), "1_1.zip", "index.html", "v1");
        SelreriaSplashActivity splash = start();
        host.waitForStart(GameCanvansActivity.class);

        assertTrue(new String(Files.readAllBytes(game("index.html").toPath()), "UTF-8").contains("Selreria 内置游戏"));
        assertFalse(lock().getBoolean("firstStart", true));
        assertEquals(1, lock().getInt("version", 0));
        assertFalse(new File(host.app.getFilesDir(), "download/game.zip").exists());
    }

    @Test
    public void newerVersionAndItsPatchesAreInstalledOnce() throws Exception {
        Host.zip(tmp.getRoot(), "1_2.zip", "index.html", "v2");
        // Patch 5's entry sits in a subfolder, so installing it must create js/.
        Host.zip(tmp.getRoot(), "1_2_5.zip", "js/p5.txt", "5");
        Host.zip(tmp.getRoot(), "1_2_6.zip", "p6.txt", "6");
        SelreriaSplashActivity splash = start();
        List<String> progress = new ArrayList<>();
        // add always returns true, so the condition is isFinishing; the lambda records every
        // progress text along the way.
        host.waitFor(() -> progress.add(splash.progressTxt.getText().toString()) && splash.isFinishing());
        host.waitForStart(GameCanvansActivity.class);

        assertEquals("v2", new String(Files.readAllBytes(game("index.html").toPath()), "UTF-8"));
        assertTrue(game("js/p5.txt").exists() && game("p6.txt").exists());
        assertEquals(2, lock().getInt("version", 0));
        // Version 2 followed by three patch slots, padded with 0 while only patches 5 and 6 exist.
        assertEquals("  v.2.0.5.6", ((TextView) splash.findViewById(R.id.versionTxt)).getText().toString());
        // Progress reads like "1.25Mb / 3.40Mb", with two decimals on each side.
        assertTrue(progress.stream().anyMatch(p -> p.matches("\\d+\\.\\d\\dMb / \\d+\\.\\d\\dMb")));

        // 再次启动：只下载未安装的补丁，版本号只显示最后三个补丁
        game("js/p5.txt").delete();
        // The relaunch must fetch only patch 7: p5.txt, deleted above, stays absent, so patch 5 is
        // not reinstalled.
        Host.zip(tmp.getRoot(), "1_2_7.zip", "p7.txt", "7");
        SelreriaSplashActivity again = host.launch();
        host.waitForStart(GameCanvansActivity.class);
        assertTrue(game("p7.txt").exists());
        assertFalse(game("js/p5.txt").exists());
        // Three patches now fill every slot: 5, 6, 7.
        assertEquals("  v.2.5.6.7", ((TextView) again.findViewById(R.id.versionTxt)).getText().toString());

        // 修复（本地版本 0）：版本包和它的补丁都重新安装
        game("p7.txt").delete();
        HotupdateConst.getModel().setLocalVersion(again, 0);
        host.launch();
        host.waitForStart(GameCanvansActivity.class);
        assertTrue(game("p7.txt").exists());
    }

    @Test
    public void unknownGameShowsErrorCodeAndRetryRestartsSplash() throws Exception {
        SelreriaSplashActivity splash = start();
        // With no zips served, mini id 1 is unknown and the alert shows error code 1.
        assertAlert("错误码1", "游戏不存在: mini_id=1");

        // The positive button submits the error (toast), finishes this splash and starts
        // GameSplashActivity.
        host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        assertEquals("已提交错误信息", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        Intent restart = shadowOf(splash).getNextStartedActivity();
        assertEquals(GameSplashActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void unreadableReplyOrStoppedServerShowsRequestError() throws Exception {
        host.server(server.url() + "no/"); // 服务器回的是 404 页面，不是 JSON
        start();
        // An unparseable reply here and, below, a refused connection both end in the same
        // request-error alert.
        AlertDialog dialog = host.dialog();
        assertEquals("网络请求错误", Host.text(dialog, androidx.appcompat.R.id.alertTitle));

        dialog.dismiss();
        host.server(server.url());
        // Stopping the server turns the next request into a connection failure.
        server.server.stop(0);
        host.launch();
        assertEquals("网络请求错误", Host.text(host.dialog(), androidx.appcompat.R.id.alertTitle));
    }

    @Test
    public void refusedDownloadShowsAlert() throws Exception {
        new File(tmp.getRoot(), "1_2.zip").mkdir(); // 服务器列出版本 2，但下载得到 404
        start();
        // The message is "[id:" plus the resource id, then the "HTTP " + code text from
        // DownloadService.
        assertAlert("网络不稳定", "[id:2] HTTP 404");
    }

    @Test
    public void failedDownloadShowsAlert() throws Exception {
        SelreriaSplashActivity splash = host.launch();
        // Handing the Host's binder to the splash's connection, as a finished bind would, makes
        // the download below report to the splash.
        new DownloadServiceConnection(splash).onServiceConnected(null, host.downloadService.onBind(null));
        // With the server stopped the request fails outright, taking the onFailure path rather
        // than an HTTP error.
        server.server.stop(0);
        host.downloadService.onStartCommand(new Intent().putExtra("downloadUrl", server.url() + "files/1_2.zip")
                .putExtra("type", "version").putExtra("resId", 2), 0, 0);
        AlertDialog dialog = host.dialog();
        assertEquals("下载出现异常", Host.text(dialog, androidx.appcompat.R.id.alertTitle));
    }

    @Test
    public void brokenZipShowsUnzipError() throws Exception {
        // Bytes that are not a zip make opening it fail, giving the unzip error alert.
        Files.write(new File(tmp.getRoot(), "1_2.zip").toPath(), "not a zip".getBytes());
        start();
        AlertDialog dialog = host.dialog();
        assertEquals("解压发生错误", Host.text(dialog, androidx.appcompat.R.id.alertTitle));

        // 条目走出游戏目录：不写到目录外
        dialog.dismiss();
        Host.zip(tmp.getRoot(), "1_2.zip", "../escaped.txt", "x");
        host.launch();
        assertEquals("解压发生错误", Host.text(host.dialog(), androidx.appcompat.R.id.alertTitle));
        // The entry would land at files/escaped.txt, beside the game folder; the path check in
        // unZip rejects it before writing.
        assertFalse(new File(host.app.getFilesDir(), "escaped.txt").exists());
    }
}
