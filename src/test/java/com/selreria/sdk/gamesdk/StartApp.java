/*
 * Steps the host, printing each change of the splash's message, progress and version text. The run
 * ends at the first alert, at the first started activity, or after two minutes. A started game
 * screen is then built and its loaded URL printed.
 */
package com.selreria.sdk.gamesdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start in the host: launches the manifest's launcher against the game server of res/values/settings.xml,
 * answers the permission request as the player does, and prints what the splash screen shows until the game loads.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        shadowOf(host.app).grantPermissions(SelreriaSplashActivity.PERMISSIONS_STORAGE);
        SelreriaSplashActivity splash = host.launch();
        TextView versionTxt = splash.findViewById(R.id.versionTxt);
        String shown = "";
        // Two minutes at most for the whole start, downloads included.
        long end = System.currentTimeMillis() + 120000;
        while (shadowOf(splash).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            host.step();
            String now = splash.msgTxt.getText() + " " + splash.progressTxt.getText() + " " + versionTxt.getText();
            // Printed only when the combined text changes, so a repeated progress state prints
            // once.
            if (!now.equals(shown)) System.out.println("[splash] " + (shown = now));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // An alert ends the run after printing its title and message.
            if (dialog != null && dialog.isShowing()) {
                System.out.println("[alert] " + Host.text(dialog, androidx.appcompat.R.id.alertTitle) + ": " + Host.text(dialog, android.R.id.message));
                return;
            }
        }
        Intent intent = shadowOf(splash).getNextStartedActivity();
        System.out.println("[start] " + intent.getComponent().getClassName());
        // Built from the recorded intent as the class it names, as the system would start it.
        SelreriaGameCanvansActivity game = (SelreriaGameCanvansActivity) Robolectric
                .buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(SelreriaGameCanvansActivity.class), intent).setup().get();
        System.out.println("[game] " + game.webView.getUrl());
    }
}
