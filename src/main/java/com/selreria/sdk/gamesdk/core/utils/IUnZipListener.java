/*
 * Callbacks that report the start, progress, end and failure of unpacking a zip archive.
 */
package com.selreria.sdk.gamesdk.core.utils;

import java.io.File;

/**
 * 对外触发器接口
 * */
public interface IUnZipListener {
    void onStartUnZip(File zipFile);
    void onEndUnZip(File zipFile);
    void onProgressUnZip(int current, int max);
    void onUnZipError(String title, String msg);
}
