/*
 * Robolectric tests of the game screen. Each test opens the screen from the intent the SDK's start
 * uses, then drives it through its WebView shadow, its JavaScript bridges, the long-press debug
 * menu, the back dialog, payment URL handling and load errors. Host runs the main looper and waits
 * for dialogs and started activities. Some tests change static state on the HotupdateConst model,
 * such as the local version and isOpenVConsole.
 */
package com.selreria.sdk.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.selreria.sdk.gamesdk.core.x5webview.SelreriaWebViewClient;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateConst;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    /**
     * Page URL the screen is expected to load: the installed game index under the app's files,
     * with its query parameters.
     */
    private static final String GAME_URL = "file:///data/data/com.selreria.sdk.gamesdk/files/game/index.html?channel_id=1&paymod=1";
    private static final String VCONSOLE = "javascript: if(!window.apkVConsole)window.apkVConsole = new VConsole();";
    private Host host;
    private SelreriaGameCanvansActivity game;
    /**
     * Kept so a test can drive lifecycle steps such as pause and resume.
     */
    private ActivityController<GameCanvansActivity> screen;

    @Before
    public void setUp() {
        host = new Host();
        game = openGame();
    }

    /** GameStart() 打开的游戏界面 */
    private SelreriaGameCanvansActivity openGame() {
        // The intent names the model's gameCanvansClass, as the SDK's start does, while the
        // activity is built as GameCanvansActivity.
        Intent intent = new Intent(host.app, HotupdateConst.getModel().gameCanvansClass);
        // setup() runs create, start and resume, so the page load has been issued on return.
        screen = Robolectric.buildActivity(GameCanvansActivity.class, intent).setup();
        return screen.get();
    }

    private static ShadowWebView web(SelreriaGameCanvansActivity game) {
        // getView returns the platform WebView; its shadow exposes registered JavaScript
        // interfaces and the last loaded URL.
        return shadowOf((android.webkit.WebView) game.webView.getView());
    }

    private SelreriaWebViewClient client() {
        return (SelreriaWebViewClient) game.webView.getWebViewClient();
    }

    /** 长按游戏页面打开调试菜单，点第 which 项 */
    private void debugMenu(int which) throws InterruptedException {
        // One millisecond makes the 5 ms pause between down and move long enough to count as a
        // long press.
        SelreriaGameCanvansActivity.DEBUG_TOUCH_LONG_CLICK_TIME = 1;
        View view = game.webView.getView();
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Thread.sleep(5);
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, 2, 2, 0));
        ListView items = host.dialog().getListView();
        // Positions used in these tests: 0 reloads, 1 repairs, 2 opens the console, 3 restarts
        // with the console, 4 shows the debugX5 page.
        items.performItemClick(items, which, which);
        // The up event ends the gesture after the click; step then runs the work the click posted.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 2, 2, 0));
        host.step();
    }

    @Test
    public void loadsGameWithBridgesAndHidesSplashImage() {
        assertEquals(GAME_URL, game.webView.getUrl());
        assertTrue(game.webView.getSettings().getJavaScriptEnabled());
        assertTrue(web(game).getJavascriptInterface("AndroidJs") instanceof AndroidJs);
        assertTrue(web(game).getJavascriptInterface("AndroidSysJs") instanceof AndroidSysJs);
        assertEquals(View.VISIBLE, game.splashImage.getVisibility());
        // The splash image hides later, so waitFor steps the host until it is invisible or 20 s
        // pass.
        host.waitFor(() -> game.splashImage.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void pagePlaysVideoUntilItEnds() {
        ((AndroidSysJs) web(game).getJavascriptInterface("AndroidSysJs")).playvideo("file:///sdcard/intro.mp4");
        host.step();
        assertEquals(View.VISIBLE, game.videoView.getVisibility());
        // Ends playback through the completion listener the shadow captured.
        shadowOf(game.videoView).getOnCompletionListener().onCompletion(null);
        assertEquals(View.INVISIBLE, game.videoView.getVisibility());
    }

    @Test
    public void debugMenuReloadsOpensConsoleAndX5PageAndRepairs() throws Exception {
        debugMenu(2);
        assertEquals(VCONSOLE, web(game).getLastLoadedUrl());
        debugMenu(0);
        assertEquals(GAME_URL, web(game).getLastLoadedUrl());

        // Recorded so closing the debug page can be checked to remove exactly the view it added.
        int children = game.mainLayout.getChildCount();
        debugMenu(4);
        assertSame(game.mainLayout, game.debugX5.getParent());
        assertEquals("http://debugx5.qq.com/", game.debugX5.getUrl());
        game.debugX5BackBtn.performClick();
        assertEquals(children, game.mainLayout.getChildCount());

        // A nonzero local version makes the repair's reset to 0 observable.
        HotupdateConst.getModel().setLocalVersion(game, 3);
        debugMenu(1);
        assertEquals(0, HotupdateConst.getModel().getLocalVersion(game));
        host.waitForStart(GameSplashActivity.class);
    }

    @Test
    public void consoleRestartOpensConsoleOnceTheFirstPageHasLoaded() throws Exception {
        // The restarted screen opens the console on its first finished page only; the second
        // finish below leaves GAME_URL as the last load.
        debugMenu(3);
        host.waitForStart(GameSplashActivity.class);
        SelreriaGameCanvansActivity restarted = openGame();
        SelreriaWebViewClient client = (SelreriaWebViewClient) restarted.webView.getWebViewClient();
        client.onPageFinished(restarted.webView, GAME_URL);
        assertEquals(VCONSOLE, web(restarted).getLastLoadedUrl());

        restarted.webView.loadUrl(GAME_URL);
        client.onPageFinished(restarted.webView, GAME_URL);
        assertEquals(GAME_URL, web(restarted).getLastLoadedUrl());
        // Clears the flag on the shared model so later screens do not open the console.
        HotupdateConst.getModel().isOpenVConsole = false;
    }

    @Test
    public void backAsksThenExitsEveryScreen() {
        // A second screen shows that confirming exit finishes it as well as the game.
        Activity other = Robolectric.buildActivity(SelreriaGameLoadErrorActivity.class).setup().get();
        game.onBackPressed();
        AlertDialog dialog = host.dialog();
        assertEquals("游戏将退出", Host.text(dialog, androidx.appcompat.R.id.alertTitle));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.step();
        assertFalse(game.isFinishing());

        game.onBackPressed();
        host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        assertTrue(game.isFinishing() && other.isFinishing());
    }

    @Test
    public void wechatPayOpensOverTheGameAndGoesOnResume() {
        // Returning true means the main view does not load the checkout URL; it opens in a
        // separate payWebview added to mainLayout.
        assertTrue(client().shouldOverrideUrlLoading(game.webView, "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=1"));
        assertSame(game.mainLayout, client().payWebview.getParent());

        // The app-scheme link is handed to the system as an ACTION_VIEW intent and sets isWxpay.
        assertTrue(client().shouldOverrideUrlLoading(client().payWebview, "weixin://wap/pay?prepayid=1"));
        Intent wechat = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wechat.getAction());
        assertEquals("weixin://wap/pay?prepayid=1", wechat.getDataString());
        assertTrue(client().isWxpay);
        client().onReceivedError(client().payWebview, -2, "net::ERR_FAILED", "https://wx.tenpay.com/");
        // While isWxpay is set, a load error on the pay view starts no error screen.
        assertNull(shadowOf(host.app).getNextStartedActivity());

        // Resuming removes the pay view, after which ordinary URLs are no longer overridden.
        screen.pause().resume();
        assertNull(client().payWebview.getParent());
        assertFalse(client().shouldOverrideUrlLoading(game.webView, "https://example.com/next.html"));
    }

    @Test
    public void loadErrorScreenRepairsTheGame() {
        client().onReceivedError(game.webView, -2, "net::ERR_FILE_NOT_FOUND", GAME_URL);
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(SelreriaGameLoadErrorActivity.class.getName(), intent.getComponent().getClassName());

        // Built from the recorded intent, as the system would start it.
        SelreriaGameLoadErrorActivity error = Robolectric.buildActivity(SelreriaGameLoadErrorActivity.class, intent).setup().get();
        HotupdateConst.getModel().setLocalVersion(error, 3);
        error.findViewById(R.id.btn).performClick();
        assertEquals(0, HotupdateConst.getModel().getLocalVersion(error));
        assertEquals("已修复", ShadowToast.getTextOfLatestToast());
        host.waitForStart(GameSplashActivity.class);
        assertTrue(error.isFinishing());
    }
}
