/*
 * Runs GET and POST requests with Apache HttpClient, building a fresh client for every call. The
 * response body goes through HttpListener callbacks, and the outcome is summarized in an
 * HttpResult. doGet folds the parameters into the query string, while doPost leaves them for the
 * body. Both call execute, which calls transfer, maps exceptions to error codes, and then always
 * runs onError on failure, onRelease and client close. The registered NetworkSensor, which may be
 * absent, can rewrite the URL, add headers and choose a proxy, and it receives the byte count.
 */
package com.music.taihe.sdk.network.executor;

import com.music.taihe.sdk.network.HttpExecutor;
import com.music.taihe.sdk.network.HttpListener;
import com.music.taihe.sdk.network.HttpResult;
import com.music.taihe.sdk.network.NetworkProvider;
import com.music.taihe.sdk.network.NetworkSensor;
import com.music.taihe.sdk.network.listener.DataHttpListener;
import com.music.taihe.sdk.utils.log.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

/**
 * 用 Apache HttpClient 执行请求。
 * 
 * 过程: onReady(url) → 发出请求 → onResponse → onStart(起始位置, 正文长度) → onAdvance(每段正文) →
 * onCompleted; 失败时 onError(错误码), 最后总是 onRelease。监听器返回 false 时请求中止, 按失败处理。
 * 错误码: 服务器的 HTTP 状态码 (非 200/206), 超时为 408, 其它失败为 -1。
 */
public class DefaultHttpExecutor implements HttpExecutor {
    private static final String TAG = "DefaultHttpExecutor";

    /**
     * Used when the listener aborts the request and for any failure other than a timeout.
     */
    private static final int ERROR_FAILED = -1;

    /**
     * onAdvance receives at most this many bytes per call, and the same array is refilled on every
     * read, so a listener must copy whatever it keeps.
     */
    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * 只有 http: 系统自带的旧版 org.apache.http.conn.ssl 类 (AllowAllHostnameVerifier 等) 先于
     * HttpClient 4.5 的加载, 它的 SSLConnectionSocketFactory 一用就出错, 所以不注册 https。
     */
    private static final Registry<ConnectionSocketFactory> SOCKET_FACTORIES = RegistryBuilder
            .<ConnectionSocketFactory> create()
            .register("http", PlainConnectionSocketFactory.getSocketFactory())
            .build();

    @Override
    public HttpResult doGet(String url, HttpRequestParams params, HttpListener listener) {
        // Values are URL-encoded as UTF-8 and joined with & when the URL already has a query, e.g.
        // ".../song?method=play" plus songid=5 gives ".../song?method=play&songid=5".
        if (params.mParams != null && params.mParams.size() > 0) {
            url = url + (url.indexOf('?') < 0 ? "?" : "&")
                    + URLEncodedUtils.format(params.mParams, Consts.UTF_8);
        }
        return execute(new HttpGet(), url, params, listener);
    }

    @Override
    public HttpResult doPost(String url, HttpRequestParams params, HttpListener listener) {
        // The parameters are not added to the URL here; transfer puts them into the body through
        // buildEntity.
        return execute(new HttpPost(), url, params, listener);
    }

    private HttpResult execute(HttpRequestBase request, String url, HttpRequestParams params,
            HttpListener listener) {
        // Filled in as the request goes on; mStatusCode stays 0 if no response arrives.
        HttpResult result = new HttpResult();
        // Read once per request, so registering another sensor does not affect a request that has
        // already started.
        NetworkSensor sensor = NetworkProvider.getNetworkProvider().getNetworkSensor();
        // Each call gets its own client and single-connection manager, so connections are never
        // reused between requests; the client is closed at the end of execute.
        CloseableHttpClient client = HttpClients.custom()
                .setConnectionManager(new BasicHttpClientConnectionManager(SOCKET_FACTORIES))
                .build();
        int error;
        try {
            error = transfer(client, request, url, params, listener, sensor, result);
        } catch (InterruptedIOException e) {
            LogUtil.e(TAG, "timeout: " + url, e);
            result.mStatusCode = HttpStatus.SC_REQUEST_TIMEOUT;
            error = HttpStatus.SC_REQUEST_TIMEOUT;
        } catch (Throwable e) {
            LogUtil.e(TAG, "request failed: " + url, e);
            error = ERROR_FAILED;
        }
        // Success only when transfer returned 0.
        result.mSuccess = error == 0;
        // An exception thrown by onError is logged and swallowed so that onRelease still runs.
        try {
            if (!result.mSuccess) {
                listener.onError(error);
            }
        } catch (Throwable e) {
            LogUtil.e(TAG, "onError", e);
        }
        // Runs on both success and failure, and always after onError.
        try {
            listener.onRelease();
        } catch (Throwable e) {
            LogUtil.e(TAG, "onRelease", e);
        }
        try {
            // Closing the client also shuts down its connection manager.
            client.close();
        } catch (IOException e) {
            LogUtil.e(TAG, "close", e);
        }
        return result;
    }

    /**
     * 发出请求并把正文交给监听器
     * 
     * @return 0 成功, 否则是交给 onError 的错误码
     */
    private int transfer(CloseableHttpClient client, HttpRequestBase request, String url,
            HttpRequestParams params, HttpListener listener, NetworkSensor sensor,
            HttpResult result) throws Throwable {
        // The URL is rewritten before onReady, so the listener sees the final URL.
        if (sensor != null) {
            url = sensor.rebuildUrl(url);
        }
        // Returning false from onReady aborts before any network work is done.
        if (!listener.onReady(url)) {
            return ERROR_FAILED;
        }
        // A malformed URL throws here and ends up as error -1.
        request.setURI(URI.create(url));
        if (sensor != null) {
            // setHeader replaces headers with the same name, so the order decides: common headers
            // first, then caller headers, then Range.
            for (NameValuePair header : sensor.getCommonHeaders(url, params.isProxy)) {
                request.setHeader(header.getName(), header.getValue());
            }
        }
        if (params.mHeader != null) {
            for (Map.Entry<String, String> header : params.mHeader.entrySet()) {
                request.setHeader(header.getKey(), header.getValue());
            }
        }
        // E.g. mStartPos 1024 sends "Range: bytes=1024-".
        if (params.mStartPos > 0) {
            request.setHeader("Range", "bytes=" + params.mStartPos + "-");
        }
        // Only POST gets an entity, and buildEntity may return null.
        if (request instanceof HttpPost) {
            ((HttpPost) request).setEntity(buildEntity(params));
        }
        // Seconds to milliseconds, e.g. 15 gives 15000 for the connect, connection-lease and
        // socket read timeouts.
        int timeout = params.mTimeout * 1000;
        RequestConfig.Builder config = RequestConfig.custom()
                .setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout)
                .setSocketTimeout(timeout);
        if (sensor != null) {
            // A null proxy host means a direct connection.
            config.setProxy(sensor.getProxyHost(url, params.isProxy));
        }
        request.setConfig(config.build());

        CloseableHttpResponse response = client.execute(request);
        // Declared outside the try so that finally can report the bytes read even after an abort
        // or exception.
        long total = 0;
        try {
            // The status is stored before onResponse, so the result carries it even if the
            // listener rejects the response.
            int status = response.getStatusLine().getStatusCode();
            result.mStatusCode = status;
            if (!listener.onResponse(response)) {
                return ERROR_FAILED;
            }
            // Any other status is returned as the error code after the listener has seen the
            // response, and the body is not read.
            if (status != HttpStatus.SC_OK && status != HttpStatus.SC_PARTIAL_CONTENT) {
                return status;
            }
            HttpEntity entity = response.getEntity();
            // 服务器不支持 Range 时回 200, 正文从头开始
            long start = status == HttpStatus.SC_PARTIAL_CONTENT ? params.mStartPos : 0;
            // E.g. asking from 1000 and getting 206 starts at 1000, while getting 200 starts at 0.
            // A length below zero means the length is unknown.
            if (!listener.onStart(start, entity.getContentLength())) {
                return ERROR_FAILED;
            }
            InputStream in = entity.getContent();
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) {
                total += count;
                if (!listener.onAdvance(buffer, 0, count)) {
                    return ERROR_FAILED;
                }
            }
            // Called only after the whole body has been passed on.
            if (!listener.onCompleted()) {
                return ERROR_FAILED;
            }
            // Only a DataHttpListener collects the body as text; UTF-8 is the fallback when the
            // resolved content type carries no charset.
            if (listener instanceof DataHttpListener) {
                Charset charset = ContentType.getOrDefault(entity).getCharset();
                result.mResult = new String(((DataHttpListener) listener).getData(),
                        charset != null ? charset : Consts.UTF_8);
            }
            return 0;
        } finally {
            // Reports the flow and closes the response on every path, including aborts and
            // exceptions.
            if (sensor != null) {
                sensor.updateFlowRate(total);
            }
            response.close();
        }
    }

    /**
     * POST 的请求体: OutputStreamHandler 写出的内容, 有文件时为 multipart/form-data, 否则为表单
     */
    private HttpEntity buildEntity(HttpRequestParams params) throws IOException {
        // Precedence: the handler's bytes first, then multipart when files exist, then a form; the
        // whole body is built in memory.
        if (params.mOsHandler != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            params.mOsHandler.handle(out);
            return new ByteArrayEntity(out.toByteArray());
        }
        // The plain parameters go into the multipart body as text fields ahead of the files.
        if (params.mByteFileMap != null) {
            return buildMultipartEntity(params.mParams, params.mByteFileMap);
        }
        if (params.mParams != null) {
            return new UrlEncodedFormEntity(params.mParams, Consts.UTF_8);
        }
        // With nothing to send, the POST goes out with no body.
        return null;
    }

    private HttpEntity buildMultipartEntity(ArrayList<? extends NameValuePair> fields,
            HashMap<String, ByteFile> files) throws IOException {
        // The boundary is the current time in hex, e.g. a clock value of 255 gives "----ff".
        String boundary = "----" + Long.toHexString(System.currentTimeMillis());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (fields != null) {
            for (NameValuePair field : fields) {
                // Each text part is a delimiter line, a Content-Disposition line, a blank line,
                // the value and then CRLF.
                writeText(out, "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + field.getName() + "\"\r\n\r\n"
                        + field.getValue() + "\r\n");
            }
        }
        // File parts are typed application/octet-stream, and their bytes are written raw, followed
        // by CRLF.
        for (Map.Entry<String, ByteFile> file : files.entrySet()) {
            writeText(out, "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + file.getKey()
                    + "\"; filename=\"" + file.getValue().mFileName + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n");
            out.write(file.getValue().mData);
            writeText(out, "\r\n");
        }
        // The closing delimiter ends with "--".
        writeText(out, "--" + boundary + "--\r\n");
        ByteArrayEntity entity = new ByteArrayEntity(out.toByteArray());
        // The boundary goes into the Content-Type so that the server can split the parts.
        entity.setContentType("multipart/form-data; boundary=" + boundary);
        return entity;
    }

    private void writeText(ByteArrayOutputStream out, String text) throws IOException {
        // Encoded as UTF-8, so non-ASCII field names, values and file names are kept.
        out.write(text.getBytes(Consts.UTF_8));
    }
}
