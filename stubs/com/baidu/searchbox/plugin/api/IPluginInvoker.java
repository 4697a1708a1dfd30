// Stand-in for the plug-in host's API: the entry point a
// plug-in exposes to the host. Only the members this plug-in implements.
package com.baidu.searchbox.plugin.api;

import android.content.Context;

import java.util.Set;

public interface IPluginInvoker {

    /**
     * 插件支持的方法名
     */
    Set<String> getMethodList();

    /**
     * 宿主调用插件的方法：结果通过 callback 返回，持续的事件通过 listeners 返回
     */
    void invoke(Context context, String packageName, String methodName, String params,
                InvokeCallback callback, InvokeListener[] listeners);
}
