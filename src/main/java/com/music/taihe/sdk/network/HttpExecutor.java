/*
 * Contract for running one blocking GET or POST and reporting its progress through an
 * HttpListener. HttpRequestParams bundles what a request needs, and OutputStreamHandler and
 * ByteFile describe POST bodies.
 */
package com.music.taihe.sdk.network;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;

/**
 * 执行 http 请求, 过程交给 HttpListener
 */
public interface HttpExecutor {

    HttpResult doGet(String url, HttpRequestParams params, HttpListener listener);

    HttpResult doPost(String url, HttpRequestParams params, HttpListener listener);

    /**
     * 请求参数
     */
    class HttpRequestParams {
        /**
         * GET 时拼到 url 的查询部分, POST 时作为表单
         */
        public ArrayList<? extends NameValuePair> mParams;
        /**
         * 超时, 单位秒
         */
        public int mTimeout = HttpHelper.TIMEOUT;
        /**
         * 大于 0 时从这个位置续传 (Range)
         */
        public long mStartPos;
        /**
         * Extra headers, applied after the NetworkSensor's common headers so that they win when
         * names clash.
         */
        public HashMap<String, String> mHeader;
        /**
         * 是否走代理, 交给 NetworkSensor 决定代理和公共请求头
         */
        public boolean isProxy;
        /**
         * POST 时由它写出整个请求体
         */
        public OutputStreamHandler mOsHandler;
        /**
         * POST 时以 multipart/form-data 上传的文件, key 是表单字段名
         */
        public HashMap<String, ByteFile> mByteFileMap;
    }

    /**
     * 写出 POST 请求体
     */
    interface OutputStreamHandler {
        /**
         * In DefaultHttpExecutor this writes into an in-memory buffer, so the whole body is held
         * in memory before sending.
         */
        void handle(OutputStream os) throws IOException;
    }

    /**
     * 要上传的一个文件
     */
    class ByteFile {
        public String mFileName;
        public byte[] mData;
    }
}
