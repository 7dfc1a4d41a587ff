/*
 * File helpers. copyAssetAndWrite streams a bundled asset through copy into the app's private
 * files/download folder and reports failure as false instead of throwing.
 */
package com.selreria.sdk.gamesdk.core.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Tools {

    /**
     * 将 assets 中的文件复制到 files/download/ 目录
     */
    public static boolean copyAssetAndWrite(Context context, String fileName) {
        File dir = new File(context.getFilesDir(), "download");
        // The result of mkdirs is not checked. If the folder cannot be made, opening the output
        // throws an IOException and the method returns false.
        dir.mkdirs();
        // Both streams close on their own, even when copying throws. An existing file with the
        // same name is overwritten.
        try (InputStream in = context.getAssets().open(fileName);
             OutputStream out = new FileOutputStream(new File(dir, fileName))) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 把输入流写入输出流
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Reads at most 8192 bytes at a time. A 20000-byte stream can go out as 8192, 8192 and
        // 3616 bytes. Neither stream is closed here.
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
