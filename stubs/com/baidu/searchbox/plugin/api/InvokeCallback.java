// Stand-in for the plug-in host's API: the host's callback
// for the result of one invoke.
package com.baidu.searchbox.plugin.api;

public interface InvokeCallback {

    /**
     * @param statusCode 结果码
     * @param result     结果内容（JSON 字符串，可为 null）
     */
    void onResult(int statusCode, String result);
}
