/*
 * Base for services that run business logic against a controller's model and send asynchronous
 * HTTP requests through OkHttp. setController must be called before getModel, which reads the
 * model through that controller.
 */
package com.selreria.sdk.gamesdk.core.mvc;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 *  - 执行具体业务逻辑,更新Model
 */
public class BaseService {

    protected BaseController controller = null;

    public void setController(BaseController controller) {
        this.controller = controller;
    }

    /**
     * 获取Model
     */
    public BaseModel getModel() {
        return this.controller.getModel();
    }

    /**
     * GET 方法
     */
    public void requestGET(String url, Callback callback) {
        // A new client is built for each call. enqueue runs the request on OkHttp's dispatcher
        // threads, so the callback fires off the calling thread.
        OkHttpClient okHttpClient = new OkHttpClient();
        Request.Builder builder = new Request.Builder();
        Request request = builder.url(url).get().build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(callback);
    }

    /**
     * POST 方法
     */
    public void requestPOST(String url, HashMap<String,String> params, Callback callback) {
        OkHttpClient okHttpClient = new OkHttpClient();
        FormBody.Builder builder = new FormBody.Builder();
        // Each map entry becomes one URL-encoded form field. An empty map posts an empty form.
        for(String key:params.keySet()){
            builder.add(key, params.get(key));
        }
        final RequestBody requestBody = builder.build();
        Request.Builder requestBuilder=new Request.Builder();
        Request request=requestBuilder.url(url).post(requestBody).build();
        Call call=okHttpClient.newCall(request);
        call.enqueue(callback);
    }

}
