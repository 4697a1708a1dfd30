/*
 * NetworkSensor that leaves requests unchanged: no extra headers, no proxy and the same URL, with
 * network availability taken from the app context. Its only other work is tallying the bytes
 * received.
 */
package com.music.taihe.sdk.network;

import android.content.Context;
import android.net.ConnectivityManager;

import com.music.taihe.sdk.manager.PlayerManager;
import com.music.taihe.sdk.utils.NetworkHelpers;
import com.music.taihe.sdk.utils.log.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;

/**
 * 插件的网络监听: 直连不走代理, 不加公共请求头, url 不改写
 */
public class RalnozoNetworkSensor implements NetworkSensor {
    private static final String TAG = "RalnozoNetworkSensor";

    /**
     * 累计收到的字节数
     */
    private long mFlowSize;

    @Override
    public List<NameValuePair> getCommonHeaders(String url, boolean isProxy) {
        // A new empty list on each call, so the executor adds no common headers.
        return new ArrayList<NameValuePair>();
    }

    @Override
    public HttpHost getProxyHost(String url, boolean isProxy) {
        // The executor passes this null proxy to RequestConfig, so the connection is made
        // directly.
        return null;
    }

    @Override
    public ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public String rebuildUrl(String url) {
        return url;
    }

    @Override
    public boolean isNetworkAvailable() {
        return NetworkHelpers.isNetworkAvailable(PlayerManager.getAppContext());
    }

    @Override
    public synchronized void updateFlowRate(long size) {
        mFlowSize += size;
        LogUtil.d(TAG, "flow +" + size + ", total " + mFlowSize);
    }
}
