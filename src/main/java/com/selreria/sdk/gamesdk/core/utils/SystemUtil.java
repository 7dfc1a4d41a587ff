/*
 * Static helpers that read the free space on external storage and the app's version name.
 */
package com.selreria.sdk.gamesdk.core.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

public class SystemUtil {

    /**
     * 获取系统剩余可用的存储空间
     */
    public static long getSystemSize(){
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        StatFs statFs = new StatFs(path);

        long blockSize = statFs.getBlockSizeLong();
        long availableBlocks = statFs.getAvailableBlocksLong();

        // Free space is block size times available blocks. For example, 4096-byte blocks with 1000
        // free give 4096000 bytes; multiplying two longs keeps large volumes from overflowing int.
        return blockSize * availableBlocks;
    }

    /**
     * 获取游戏版本
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        // Any lookup failure is printed and the empty default is kept. A null or empty version
        // name also returns an empty string, so callers always get a non-null result.
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;
            if (TextUtils.isEmpty(versionName)) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionName;
    }
}
