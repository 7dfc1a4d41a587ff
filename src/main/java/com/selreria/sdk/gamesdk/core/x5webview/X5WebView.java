/*
 * WebView subclass whose two constructors, for code and for layouts, turn on JavaScript and attach
 * a new SelreriaWebViewClient.
 */
package com.selreria.sdk.gamesdk.core.x5webview;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

/**
 *  - 游戏用 X5 WebView：开启 JavaScript，使用 SelreriaWebViewClient
 */
public class X5WebView extends WebView {

    public X5WebView(Context context) {
        super(context);
        initWebViewSettings();
    }

    public X5WebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initWebViewSettings();
    }

    protected void initWebViewSettings() {
        this.getSettings().setJavaScriptEnabled(true);
        // Each view gets its own client, so payment state is per view. Callers may replace it, as
        // SelreriaWebViewClient does for its payment view.
        this.setWebViewClient(new SelreriaWebViewClient());
    }
}
