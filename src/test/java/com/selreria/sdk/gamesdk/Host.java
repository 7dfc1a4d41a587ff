package com.selreria.sdk.gamesdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selreria.sdk.gamesdk.core.download.DownloadService;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateConst;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The host's part under Robolectric: runs DownloadService for the app, the main looper, and the game server stand-in. */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service is created as a plain object. The system never starts it, so step() hands it
     * each started intent.
     */
    public final DownloadService downloadService = Robolectric.buildService(DownloadService.class).create().get();

    public Host() {
        // bindService calls for DownloadService get this binder, so connections in the app reach
        // the same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), downloadService.onBind(null));
    }

    /** Points the app's settings at a running game server. */
    public Host server(String url) {
        // This is set on the shared model, so it affects every request made afterwards.
        HotupdateConst.getModel().requestUrl = url;
        return this;
    }

    /** Launches the manifest's launcher activity, as the player's tap does. */
    public SelreriaSplashActivity launch() throws Exception {
        // This is the manifest's launcher intent, so a change of launcher class in the manifest is
        // followed here.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        return (SelreriaSplashActivity) Robolectric.buildActivity(cls.asSubclass(SelreriaSplashActivity.class), intent).setup().get();
    }

    /** One turn of the host: the main looper, then each started service intent handed to the service. */
    public void step() {
        // Idling first lets posted work run, and that work may start services that are drained
        // just below.
        shadowOf(Looper.getMainLooper()).idle();
        // Android copies the Intent when startService is called; Robolectric keeps the reference,
        // so one reference started twice in a turn is handed on once, as it stands now.
        Set<Intent> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The intent is passed straight in with startId 0. The service ignores both flags and
            // startId.
            if (seen.add(intent)) downloadService.onStartCommand(intent, 0, 0);
        }
        try {
            // The pause gives OkHttp and server threads time to run, so each step takes at least
            // 10 ms.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public void waitFor(BooleanSupplier done) {
        // The condition is checked before each step, so one that already holds returns without
        // stepping.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            step();
        }
    }

    /** Waits until an activity of that class is started. */
    public void waitForStart(Class<?> cls) {
        waitFor(() -> {
            // Each check consumes one started intent. Intents for other classes are dropped, and
            // the matching one is not left for later readers.
            Intent intent = shadowOf(app).getNextStartedActivity();
            return intent != null && intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName());
        });
    }

    /** The alert on screen, once one is shown. */
    public AlertDialog dialog() {
        // Only the latest dialog counts, and it must be showing. A dismissed earlier alert does
        // not satisfy this.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Writes a zip holding one file, name=content. */
    public static File zip(File dir, String zipName, String name, String content) throws IOException {
        // An existing file of that name is replaced. The zip holds exactly one entry, which may
        // include folders, as in "js/p5.txt".
        File file = new File(dir, zipName);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(name));
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }
}
