/*
 * Answers whether the application is debuggable, checking the flag once and caching the result.
 */
package com.selreria.sdk.gamesdk.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class AppUtil {

    /**
     * -1 unchecked, 1 debuggable, 0 not; the first context passed decides every later answer.
     */
    private static int sIsDebugMode = -1;

    /**
     * 是否是debug模式
     */
    public static boolean isDebugMode(Context context){
        if(sIsDebugMode == -1){
            sIsDebugMode = context.getApplicationInfo() != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ?
                    1 : 0;
        }
        return sIsDebugMode == 1;
    }

}
