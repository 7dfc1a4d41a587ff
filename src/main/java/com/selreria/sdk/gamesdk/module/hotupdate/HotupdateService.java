/*
 * Builds requests on the model's requestUrl through the base requestGET and requestPOST with
 * OkHttp callbacks. getGameVersion parses the reply into a VersionData whose PatchData children
 * point back to it through parent, stores it on the model, and then notifies the listener. A
 * non-zero code goes to onErrorCode, and parse errors are wrapped as IOException.
 * getGameVersionSync parses the same reply but only fills the model, and reportApkError posts an
 * error report containing a stack trace.
 */
package com.selreria.sdk.gamesdk.module.hotupdate;

import android.util.Log;

import com.selreria.sdk.gamesdk.core.mvc.BaseService;
import com.selreria.sdk.gamesdk.module.hotupdate.data.PatchData;
import com.selreria.sdk.gamesdk.module.hotupdate.data.VersionData;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotupdateService extends BaseService {

    private static String TAG = "MainService";

    /**
     * 获取游戏版本信息
     * {
     *     "code":0,
     *     "msg":"请求成功",
     *     "id":4,
     *     "path":"<版本包地址>",
     *     "patch":[
     *          {
     *              "id":5,
     *              "path":"<补丁包地址>"
     *          }
     *      ]
     *  }
     */
    public void getGameVersion(int mini_id, IHotupdateServiceResponse listener) {

        final HotupdateModel mod = (HotupdateModel) this.getModel();
        // mini_id is an int, so it goes into the query string with no encoding.
        String url = mod.requestUrl + "index.php/game/resources/getMiniGameInfo?mini_id=" + mini_id;

        this.requestGET(url, new Callback() {

            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {

                Log.w(TAG, "onFailure: " + e.toString());

                listener.onRequestFailure(e);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {

                // The response body can be read only once, so it is kept as a string for parsing
                // and logging.
                String requestStr = response.body().string();
                Log.d(TAG, "onResponse: " + requestStr);

                try {
                    JSONObject requestJSON = new JSONObject(requestStr);

                    // A missing code or msg key throws JSONException, which reaches the listener
                    // as onRequestFailure.
                    int code = requestJSON.getInt("code");
                    String msg = requestJSON.getString("msg");

                    if ( code == 0 ) {

                        // id, path and patch are only required when code is 0, so an error reply
                        // without them still reaches onErrorCode.
                        int version_id = requestJSON.getInt("id");
                        String path = requestJSON.getString("path");
                        JSONArray patch = requestJSON.getJSONArray("patch");

                        VersionData _version_data = new VersionData();
                        _version_data.id = version_id;
                        _version_data.path = path;

                        int patchsCount = patch.length();

                        for (int i = 0; i < patchsCount; i++) {

                            JSONObject tempJSON = patch.getJSONObject(i);
                            PatchData _patchData =  new PatchData();
                            _patchData.id = tempJSON.getInt("id");
                            _patchData.path = tempJSON.getString("path");
                            // The back-reference lets checkPatchs compare each patch's parent id
                            // with the local version.
                            _patchData.parent = _version_data;

                            _version_data.patchs.add(_patchData);
                        }

                        // Assigned before the listener runs, so the controller's success handler
                        // can read mod.version_data.
                        mod.version_data = _version_data;

                        // 开始下载资源, 添加任务到下载任务列表
                        listener.onSuccessResponse(requestJSON);
                    }
                    else {
                        listener.onErrorCode(code, msg);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    // The wrapped exception makes the controller show its general request-error
                    // dialog with this exception's text.
                    listener.onRequestFailure(new IOException(e));
                }
            }
        });

    }

    /**
     * 获取游戏版本信息
     * {
     *     "code":0,
     *     "msg":"请求成功",
     *     "id":4,
     *     "path":"<版本包地址>",
     *     "patch":[
     *          {
     *              "id":5,
     *              "path":"<补丁包地址>"
     *          }
     *      ]
     *  }
     */
    public synchronized void getGameVersionSync(int mini_id) {

        final HotupdateModel mod = (HotupdateModel) this.getModel();
        String url = mod.requestUrl + "index.php/game/resources/getMiniGameInfo?mini_id=" + mini_id;

        this.requestGET(url, new Callback() {

            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {

                Log.w(TAG, "onFailure: " + e.toString());

            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {

                String requestStr = response.body().string();
                Log.d(TAG, "onResponse: " + requestStr);

                try {
                    JSONObject requestJSON = new JSONObject(requestStr);

                    int code = requestJSON.getInt("code");
                    String msg = requestJSON.getString("msg");
                    // These are read before code is checked, so an error reply lacking them throws
                    // JSONException. That exception, like every failure here, is only logged, and
                    // the model keeps its old value.
                    int version_id = requestJSON.getInt("id");
                    String path = requestJSON.getString("path");
                    JSONArray patch = requestJSON.getJSONArray("patch");

                    if ( code == 0 ) {

                        VersionData _version_data = new VersionData();
                        _version_data.id = version_id;
                        _version_data.path = path;

                        int patchsCount = patch.length();

                        for (int i = 0; i < patchsCount; i++) {

                            JSONObject tempJSON = patch.getJSONObject(i);
                            PatchData _patchData =  new PatchData();
                            _patchData.id = tempJSON.getInt("id");
                            _patchData.path = tempJSON.getString("path");
                            _patchData.parent = _version_data;

                            _version_data.patchs.add(_patchData);
                        }

                        mod.version_data = _version_data;
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Posts mini_id, channel_id, the model's system_info and a text stack trace as form fields.
     * The reply is expected to carry errCode and data, and is only logged.
     */
    public void reportApkError(Throwable t, int mini_id, String channel_id){

        final HotupdateModel mod = (HotupdateModel) this.getModel();

        String url = mod.requestUrl + "index.php/channel/api/bugsPost";

        HashMap<String, String> logMap = new HashMap<String, String>();
        logMap.put("mini_id", "" + mini_id);
        logMap.put("channel_id", channel_id);
        logMap.put("system_info", mod.system_info);
        logMap.put("msg", this.ex2string(t));

        requestPOST(url, logMap, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {

                Log.d("", e.toString());
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {

                String requestStr = response.body().string();

                Log.d(TAG, "onResponse: " + requestStr);

                try {
                    JSONObject requestJSON = new JSONObject(requestStr);
                    int errcode = requestJSON.getInt("errCode");
                    String data = requestJSON.getString("data");
                    if ( errcode == 0 ){
                        Log.d("", data);
                    }

                } catch (Error | JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Produces the throwable's toString followed by one line per stack frame, each ended by CRLF;
     * an exception with two frames yields three lines. Causes are not included.
     */
    private String ex2string(Throwable t) {

        StackTraceElement[] trace = t.getStackTrace();
        String rtn = t.toString() + "\r\n";

        for(int i=0; i< trace.length; i++) {
            rtn +=  trace[i].toString() + "\r\n";
        }

        return rtn;
    }
}
