/*
 * Downloads one file per start command into SAVE_PATH and reports every stage to one listener. A
 * client binds, gets this instance from Binder.getService and calls setListener. Each start intent
 * with downloadUrl then runs download, which reports onStart and queues an OkHttp request. That
 * request's callback streams the body to type_resId.zip while reporting progress, then completion
 * or an error. The listener and SAVE_PATH must be set before the first start command.
 */
package com.selreria.sdk.gamesdk.core.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 *  - 下载服务：按 downloadUrl 下载到 SAVE_PATH，并回报给监听器
 */
public class DownloadService extends Service {

    public static String SAVE_PATH = "";

    protected IDownloadCallBackListener listener = null;
    protected OkHttpClient okHttpClient = new OkHttpClient();
    private final Binder binder = new Binder();

    public class Binder extends android.os.Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    public void setListener(IDownloadCallBackListener listener) {
        this.listener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("downloadUrl")) {
            download(intent.getStringExtra("downloadUrl"), intent.getStringExtra("type"), intent.getIntExtra("resId", 0));
        }
        return START_NOT_STICKY;
    }

    protected void download(final String url, final String type, final int id) {
        // For type "version" and resId 2 this is SAVE_PATH/version_2.zip; a missing type extra
        // gives the prefix "null".
        final File file = new File(SAVE_PATH, type + "_" + id + ".zip");
        final String savepath = file.getAbsolutePath();
        listener.onStart(id, url, savepath);

        Request request = new Request.Builder().url(url).get().build();
        // OkHttp runs these callbacks on its own worker thread, so every listener call below runs
        // off the caller's thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                listener.onFailure(e, id, url, savepath);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        // A non-2xx reply writes no file and reports a message such as "HTTP 404".
                        listener.onLoadError(id, url, savepath, "HTTP " + response.code());
                        return;
                    }
                    // contentLength is -1 when the server sends no length, and that value is
                    // passed on as max.
                    float max = body.contentLength();
                    long current = 0;
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            current += len;
                            listener.onProgress(id, url, current, max);
                        }
                    }
                    // Reached only after the inner block has closed the file stream, so the file
                    // is complete when onComplete sees it.
                    listener.onComplete(id, type, file);
                } catch (IOException e) {
                    listener.onFailure(e, id, url, savepath);
                }
            }
        });
    }
}
