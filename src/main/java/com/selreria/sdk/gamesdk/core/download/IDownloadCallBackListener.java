/*
 * Callback contract for download events, each tagged with an int id: start, progress as current
 * and max, completion with the File, and two distinct failure reports.
 */
package com.selreria.sdk.gamesdk.core.download;

import java.io.File;
import java.io.IOException;

public interface IDownloadCallBackListener {
    void onStart(int id, String url, String savepath);
    void onFailure(IOException e, int id, String url, String savepath);
    void onProgress(int id, String url, float current, float max);
    void onComplete(int id, String type, File file);
    void onLoadError(int id, String url, String savepath, String msg);
}
