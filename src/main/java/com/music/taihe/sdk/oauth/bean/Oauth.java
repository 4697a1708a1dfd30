/*
 * Holds the token fields of an OAuth response. parse fills them from JSON whose fields sit either
 * at the top level or inside a "result" object.
 */
package com.music.taihe.sdk.oauth.bean;

import com.google.gson.annotations.SerializedName;
import com.music.taihe.sdk.link.bean.BaseObject;

import org.json.JSONObject;

public class Oauth extends BaseObject {

    @SerializedName("accessToken")
    public String accessToken;

    @SerializedName("expires_in")
    public String expiresIn;

    @Override
    protected void parse(JSONObject json) {
        // A null json leaves both fields unchanged.
        if (json != null) {
            // 数据可能包在 result 中
            JSONObject result = json.optJSONObject("result");
            if (result != null) {
                json = result;
            }
            expiresIn = json.optString("expires_in");
            // optString returns an empty string rather than null when a key is absent.
            accessToken = json.optString("access_token");
        }
    }
}
