/*
 * Callbacks for getGameVersion: success after the model is filled, a non-zero server code, or a
 * transport or parse failure.
 */
package com.selreria.sdk.gamesdk.module.hotupdate;

import java.io.IOException;

import org.json.JSONObject;

interface IHotupdateServiceResponse {

    // > json 格式返回
    public void onSuccessResponse(JSONObject data);

    // > 错误代码
    public void onErrorCode(int errCode, String postMsg);
    // > 请求连接错误，或返回的数据无法解析
    public void onRequestFailure(IOException e);
}
