// Stand-in for the plug-in host's API: a callback that also
// carries objects from the host to the plug-in (e.g. the host's container view in objects[0]).
package com.baidu.searchbox.plugin.api;

public abstract class ObjectInvokeCallback implements InvokeCallback {

    /**
     * 宿主传给插件的对象
     */
    public Object[] objects;
}
