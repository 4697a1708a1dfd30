/*
 * Base for server JSON responses. parse(String) turns the text into a JSONObject, records the
 * top-level error code, then hands the object to the subclass's parse(JSONObject). resetState
 * clears both error codes and the JSON reference before the object is reused for a new request.
 */
package com.music.taihe.sdk.link.bean;

import com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * 服务器返回的 json 对象。服务器的错误码在顶层的 "error_code" 里 (22000 为成功, 见
 * HttpHelper.parseServerError), 其余内容由子类在 parse(JSONObject) 中读取。
 */
public abstract class BaseObject {

    private static final String KEY_ERROR_CODE = "error_code";

    private int mErrorCode;

    private int mNativeErrorCode;

    /**
     * Held weakly, so the raw text can be collected and this may later read as null.
     */
    private WeakReference<String> mJsonReference;

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    /**
     * 服务器原来的错误码, 在被转换成客户端的错误码之前保存
     */
    public void setNativeErrorCode(int nativeErrorCode) {
        mNativeErrorCode = nativeErrorCode;
    }

    public void setmJsonReference(WeakReference<String> jsonReference) {
        mJsonReference = jsonReference;
    }

    /**
     * 请求前清掉上一次的错误码和 json
     */
    public void resetState() {
        mErrorCode = 0;
        mNativeErrorCode = 0;
        mJsonReference = null;
    }

    /**
     * 解析 json 文本; 不是 json 对象时抛出 JsonSyntaxException
     */
    public void parse(String json) {
        JSONObject object;
        try {
            object = new JSONObject(json);
        } catch (JSONException e) {
            throw new JsonSyntaxException(e);
        }
        // optInt gives 0 when error_code is absent or not numeric, so a body without it reads as
        // code 0, not as the success code 22000.
        mErrorCode = object.optInt(KEY_ERROR_CODE);
        parse(object);
    }

    protected abstract void parse(JSONObject json);
}
