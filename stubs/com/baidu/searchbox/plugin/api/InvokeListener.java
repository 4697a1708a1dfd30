// Stand-in for the plug-in host's API: the host's listener
// for events a plug-in sends after an invoke has returned.
package com.baidu.searchbox.plugin.api;

public interface InvokeListener {

    /**
     * @param params 事件内容（JSON 字符串，可为 null）
     */
    void onExecute(String params);
}
