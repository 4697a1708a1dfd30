/*
 * HttpProvider translates call arguments into HttpExecutor.HttpRequestParams and delegates to a
 * DefaultHttpExecutor. The public doGet overloads all end in the full doGet, and the public doPost
 * overloads all end in the private doPost. In both paths, trailing NameValuePairs become the
 * header map, and a null listener is replaced by a new DataHttpListener. The isProxy flag is per
 * instance: setFlowProxy changes it, and every later request copies it into the request params.
 */
package com.music.taihe.sdk.network;

import com.music.taihe.sdk.network.executor.DefaultHttpExecutor;
import com.music.taihe.sdk.network.listener.DataHttpListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;

public class HttpProvider {

    /**
     * Each provider owns its own executor; nothing is shared between instances.
     */
    private HttpExecutor mHttpExecutor = new DefaultHttpExecutor();

    /**
     * Read when each request is built, so changing it affects only later calls.
     */
    private boolean isProxy = true;

    public HttpResult doGet(String url, ArrayList<NameValuePair> params, int timeout,
            long startPosition, HttpListener listener, NameValuePair... nameValuePair) {
        HttpExecutor.HttpRequestParams requestParams = new HttpExecutor.HttpRequestParams();
        requestParams.mParams = params;
        requestParams.mTimeout = timeout;
        requestParams.mStartPos = startPosition;
        // An explicit null or empty varargs array leaves mHeader unset rather than an empty map.
        if (nameValuePair != null && nameValuePair.length > 0) {
            HashMap<String, String> headMap = new HashMap<String, String>();
            for (NameValuePair pair : nameValuePair) {
                // When names repeat, the later pair overwrites the earlier one.
                headMap.put(pair.getName(), pair.getValue());
            }
            requestParams.mHeader = headMap;
        }
        requestParams.isProxy = isProxy;
        // The executor therefore never receives a null listener.
        listener = listener == null ? new DataHttpListener() : listener;
        return mHttpExecutor.doGet(url, requestParams, listener);
    }

    private HttpResult doPost(String url, HttpExecutor.OutputStreamHandler osHandler,
            ArrayList<? extends NameValuePair> postParams,
            HashMap<String, HttpExecutor.ByteFile> bytePostParams,
            HttpListener listener, NameValuePair... nameValuePair) {
        HttpExecutor.HttpRequestParams requestParams = new HttpExecutor.HttpRequestParams();
        // Set even when null, as it is for the parameter-list overloads.
        requestParams.mOsHandler = osHandler;
        requestParams.mParams = postParams;

        if (nameValuePair != null && nameValuePair.length > 0) {
            HashMap<String, String> headMap = new HashMap<String, String>();
            for (NameValuePair pair : nameValuePair) {
                headMap.put(pair.getName(), pair.getValue());
            }
            requestParams.mHeader = headMap;
        }

        // An empty map is treated like null and mByteFileMap is left unset.
        if (bytePostParams != null && bytePostParams.size() > 0) {
            requestParams.mByteFileMap = bytePostParams;
        }
        // mark whether the request goes through the proxy

        requestParams.isProxy = isProxy;
        listener = listener == null ? new DataHttpListener() : listener;
        return mHttpExecutor.doPost(url, requestParams, listener);
    }

    public HttpResult doGet(String url, int timeout, long startPosition, HttpListener listener,
            NameValuePair... nameValuePair) {
        // Null params send no query pairs beyond those in the URL.
        return doGet(url, null, timeout, startPosition, listener, nameValuePair);
    }

    public HttpResult doGet(String url, int timeout, HttpListener listener) {
        // Uses start position -1 (widened to long) and no headers.
        return doGet(url, timeout, -1, listener);
    }

    public HttpResult doGet(String url, ArrayList<NameValuePair> params, int timeout,
            HttpListener listener) {
        // Also uses start position -1 and sends no headers.
        return doGet(url, params, timeout, -1, listener);
    }

    public HttpResult doPost(String url, HttpExecutor.OutputStreamHandler osHandler, HttpListener listener,
            NameValuePair... nameValuePair) {
        // Body comes only from osHandler; no form or byte-file parameters.
        return doPost(url, osHandler, null, null, listener, nameValuePair);
    }

    public HttpResult doPost(String url, ArrayList<? extends NameValuePair> params,
            HttpListener listener, NameValuePair... nameValuePair) {
        return doPost(url, null, params, null, listener, nameValuePair);
    }

    /**
     * Sends form parameters and byte files in one request; an empty file map sends the form
     * parameters only.
     */
    public HttpResult doPost(String url, ArrayList<? extends NameValuePair> params,
            HashMap<String, HttpExecutor.ByteFile> bytePostParams, HttpListener listener,
            NameValuePair... nameValuePair) {
        return doPost(url, null, params, bytePostParams, listener, nameValuePair);
    }

    /**
     * switch the download mode between direct network access and proxy
     * 
     * @param isProxy the proxy is used by default
     */
    public void setFlowProxy(boolean isProxy) {
        this.isProxy = isProxy;
    }
}
