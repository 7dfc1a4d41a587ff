/*
 * Keeps a static list of live screens so exitApp can finish them all at once. BaseActivity adds
 * each screen on creation and removes it on destruction.
 */
package com.selreria.sdk.gamesdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 *  - 保存所有打开的界面，用于退出游戏
 */
public class ActivityCollector {

    public static List<Activity> activities = new ArrayList<Activity>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * 关闭所有界面
     */
    public static void exitApp() {
        // Loops over a copy, so the loop is not broken if screens leave the list while they are
        // being finished.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
