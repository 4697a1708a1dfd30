/*
 * NetworkSensor declares the network hooks a request path can query: common headers and a proxy
 * host for a URL and proxy flag, the connectivity service, URL rewriting, availability, and
 * traffic accounting by size.
 */
package com.music.taihe.sdk.network;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;

/**
 * 网络监听的接口
 * 
 * 
 */
public interface NetworkSensor {

    List<NameValuePair> getCommonHeaders(String url, boolean isProxy);

    HttpHost getProxyHost(String url, boolean isProxy);

    ConnectivityManager getConnectivityManager(Context context);

    String rebuildUrl(String url);

    boolean isNetworkAvailable();

    void updateFlowRate(long size);
}
