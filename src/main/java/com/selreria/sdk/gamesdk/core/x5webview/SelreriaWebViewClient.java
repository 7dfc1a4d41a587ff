/*
 * Handles page events for game web views. After the first finished load it can start a page
 * console. It sends WeChat payment links out to another app or into an extra web view. It sends
 * load errors of the main page to the error screen. isWxpay and payWebview hold payment state on
 * the client instance, and the same client is attached to the payment view so that view's events
 * also come back here.
 */
package com.selreria.sdk.gamesdk.core.x5webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selreria.sdk.gamesdk.SelreriaGameCanvansActivity;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateConst;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateModel;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 *  - 游戏页面的 WebViewClient：首次加载后打开控制台、微信 H5 支付、页面加载错误
 */
public class SelreriaWebViewClient extends WebViewClient {

    // 为 true 时，下次启动加载完首个页面后检查是否打开控制台（跨重启保留）
    public static boolean isFirstLoaded = false;
    /**
     * Set when a weixin link is opened; nothing in this class sets it back to false.
     */
    public boolean isWxpay = false;
    /**
     * Extra view that shows a payment page. It stays null until a tenpay URL is first intercepted.
     */
    public X5WebView payWebview = null;

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (isFirstLoaded) {
            // Cleared before the script is sent, so it runs once for each time the flag is set,
            // even if the page loads again.
            isFirstLoaded = false;
            if (HotupdateConst.getModel().isOpenVConsole) {
                // Creates the console only when window.apkVConsole is unset, so a repeat does not
                // add a second one. The page must already define VConsole.
                view.loadUrl("javascript: if(!window.apkVConsole)window.apkVConsole = new VConsole();");
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Context context = view.getContext();
        // 微信客户端支付
        if (url.startsWith("weixin://")) {
            isWxpay = true;
            // Returning true stops the web view from trying to load a scheme it cannot show
            // itself.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
        // 微信 H5 支付页面在游戏上方打开
        if (url.contains("wx.tenpay.com") && view != payWebview) {
            // The cast expects the web view to have been created with a
            // SelreriaGameCanvansActivity as its context.
            SelreriaGameCanvansActivity activity = (SelreriaGameCanvansActivity) context;
            payWebview = new X5WebView(activity);
            payWebview.setWebViewClient(this);
            activity.mainLayout.addView(payWebview);
            payWebview.loadUrl(url);
            return true;
        }
        return false;
    }

    // 游戏主页面加载错误：打开加载错误界面
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // Errors in the payment view are ignored, so they do not replace the game with the error
        // screen.
        if (view == payWebview) return;
        HotupdateModel model = HotupdateConst.getModel();
        view.getContext().startActivity(new Intent(view.getContext(), model.gameLoadErrorActivityClass));
    }
}
