/*
 * Persists hot-update progress in the private SharedPreferences file "lock" under the keys
 * firstStart, version and patch, the last holding patch ids joined by commas. It also holds the
 * fetched VersionData and configuration fields that the controller and service read. Setting a
 * version removes the patch key, so patch ids recorded under an older version are dropped. Writes
 * use commit, which writes synchronously before returning.
 */
package com.selreria.sdk.gamesdk.module.hotupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.selreria.sdk.gamesdk.BaseActivity;
import com.selreria.sdk.gamesdk.core.mvc.BaseModel;
import com.selreria.sdk.gamesdk.module.hotupdate.data.VersionData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HotupdateModel extends BaseModel {

    /**
     * Stays null until getGameVersion parses a successful response.
     */
    public VersionData  version_data;

    public Class<?> gameCanvansClass = null;
    public Class<?> gameSplashActivityClass = null;
    public Class<?> gameLoadErrorActivityClass = null;

    /**
     * Relative API paths are appended directly to this value, so it needs its trailing slash.
     */
    public String requestUrl = "";
    public String firstUnzipVerId = "";
    public String packageName = "";
    public String payMod = "";
    public String system_info = "";
    public String channel_id = "";
    public String talkingdata_appid = "";
    public String talkingdata_key = "";
    public boolean isOpenVConsole = false;
    /**
     * Sent as the mini_id query or form parameter in the service requests.
     */
    public int mini_id = 0;

    public HotupdateModel() {

    }


    /**
     * 判断是否第一次启动游戏
     * @param activity
     * @return
     */
    public boolean isFirstStart(BaseActivity activity) {
        // A missing key reads as true, so only setFirstStartFlag ends the first-start state.
        SharedPreferences sharedPreferences = activity.getBaseContext().getSharedPreferences("lock", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("firstStart", true);
    }

    /**
     * 设置不是第一次启动游戏
     * @param activity
     */
    public void setFirstStartFlag(BaseActivity activity) {

        SharedPreferences sharedPreferences = activity.getBaseContext().getSharedPreferences("lock", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("firstStart", false);
        editor.commit();
    }

    /**
     * 获取当前 大版本号
     * @param activity
     * @return
     */
    public int getLocalVersion(BaseActivity activity) {

        SharedPreferences sharedPreferences = activity.getSharedPreferences("lock", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("version", 0);
    }

    /**
     * 设置 大版本号（补丁记录随之清空，补丁按新版本重新安装）
     * @param activity
     */
    public void setLocalVersion(BaseActivity activity, int version) {

        SharedPreferences sharedPreferences = activity.getBaseContext().getSharedPreferences("lock", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("version", version);
        // Removing the patch list here makes patches reinstall against the newly recorded version.
        editor.remove("patch");
        editor.commit();
    }

    /**
     * 获取本地所有补丁版本IDs
     * @param activity
     * @return
     */
    public String[] getLocalPatchIds(BaseActivity activity) {

        SharedPreferences sharedPreferences = activity.getSharedPreferences("lock", Context.MODE_PRIVATE);
        String strPatchIds = sharedPreferences.getString("patch", "");
        // An empty stored string splits into a single empty element, and "0,5" splits into "0" and
        // "5".
        String [] ids = strPatchIds.split(",");

        return ids;
    }

    /**
     * 将补丁id添加到 本地保存的补丁id记录列表中
     * @param activity
     * @param patchId
     */
    public void addLocalPatchID(BaseActivity activity, int patchId) {

        SharedPreferences sharedPreferences = activity.getSharedPreferences("lock", Context.MODE_PRIVATE);
        // The default here is "0", unlike the empty default used when reading, so the first added
        // patch 5 is stored as "0,5".
        String strPatchIds = sharedPreferences.getString("patch", "0");
        String [] ids = strPatchIds.split(",");

        // An id already present is skipped and nothing is written, so repeated calls keep the list
        // free of duplicates.
        if ( !Arrays.asList(ids).contains("" + patchId) ) {

            List<String> stringList = new ArrayList<String>(Arrays.asList(ids));
            stringList.add( ""+ patchId);
            strPatchIds = TextUtils.join(",", stringList);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("patch", strPatchIds);
            editor.commit();
        }
    }
}
