/*
 * DataJsonAcquirer runs blocking HTTP requests and fills a caller-supplied BaseObject with either
 * parsed JSON or an error code. get turns params into query pairs and sends them through
 * HttpProvider with a fresh DataHttpListener. read then checks the result, and either parses it
 * via parseObj, which also remaps server codes with HttpHelper.parseServerError, or sets a code
 * from the HTTP status. The acquire overloads funnel into get, and post follows the same path with
 * a form body. The object passed in is filled and returned, not replaced.
 */
package com.music.taihe.sdk.network;

import android.content.Context;

import com.google.gson.JsonSyntaxException;
import com.music.taihe.sdk.link.bean.BaseObject;
import com.music.taihe.sdk.manager.PlayerManager;
import com.music.taihe.sdk.network.listener.DataHttpListener;
import com.music.taihe.sdk.utils.NetworkHelpers;
import com.music.taihe.sdk.utils.StringUtils;
import com.music.taihe.sdk.utils.log.LogUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 数据获取模块
 * 
 * 
 * @param <T>
 */
public class DataJsonAcquirer<T extends BaseObject> {
    private static final String TAG = "DataJsonAcquirer";

    /**
     * 获取数据
     * 
     * @param httpUrl
     *            请求地址
     * @return T
     */
    public T get(Context context, String httpUrl, HashMap<String, String> params, T obj) {
        // An empty URL returns null before obj is examined, whereas the longer acquire overloads
        // return obj itself in this case.
        if (StringUtils.isEmpty(httpUrl)) {
            return null;
        }
        // A null obj skips the request entirely and null is returned.
        if (obj != null) {
            boolean networkConnected = NetworkHelpers.isNetworkConnected(context);
            if (!networkConnected) {
                // resetState is skipped on this path, so only the error code is written before
                // returning.
                obj.setErrorCode(-900);
            } else {
                // resetState runs only when a request is actually attempted.
                obj.resetState();
                LogUtil.i("http query: " + httpUrl);

                try {
                    HttpProvider provider = new HttpProvider();
                    DataHttpListener listener = new DataHttpListener();
                    // Uses HttpHelper.TIMEOUT (60) and a start position of -1L, with no extra
                    // headers.
                    HttpResult result = provider.doGet(httpUrl,
                            toPairs(params),
                            HttpHelper.TIMEOUT,
                            -1L,
                            listener);

                    // A null result leaves obj as reset, without any error code set here.
                    if (result != null) {
                        obj = read(result, listener, obj);
                    }
                } catch (Throwable e) {
                    obj.setErrorCode(-902);
                    e.printStackTrace();
                }
            }
        }
        return obj;
    }

    /**
     * 获取数据
     * 
     * @param httpUrl
     *            请求地址
     * @return T
     */
    public T get(Context context, String httpUrl, HashMap<String, String> params,
            NameValuePair nameValuePair, T obj) {
        // Same flow as the other get, except nameValuePair is passed on to HttpProvider, which
        // turns it into a request header.
        if (StringUtils.isEmpty(httpUrl)) {
            return null;
        }
        if (obj != null) {
            boolean networkConnected = NetworkHelpers.isNetworkConnected(context);
            if (!networkConnected) {
                obj.setErrorCode(-900);
            } else {
                obj.resetState();
                LogUtil.i("http query: " + httpUrl);

                try {
                    HttpProvider provider = new HttpProvider();
                    DataHttpListener listener = new DataHttpListener();
                    HttpResult result = provider.doGet(httpUrl,
                            toPairs(params),
                            HttpHelper.TIMEOUT,
                            -1L,
                            listener,
                            nameValuePair);

                    if (result != null) {
                        obj = read(result, listener, obj);
                    }
                } catch (Throwable e) {
                    obj.setErrorCode(-902);
                    e.printStackTrace();
                }
            }
        }
        return obj;
    }

    /**
     * 请求参数, 由 HttpProvider 拼到 url 的查询串里
     */
    private ArrayList<NameValuePair> toPairs(HashMap<String, String> params) {
        // Null params give an empty list, never null, so the provider always receives a list.
        ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
        if (params != null) {
            // HashMap iteration order is unspecified, so the order of the query pairs may differ
            // between calls with the same map.
            for (Map.Entry<String, String> param : params.entrySet()) {
                pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
            }
        }
        return pairs;
    }

    /**
     * 获取数据
     * 
     * @param httpUrl
     *            请求地址
     * @return T
     */
    public T acquire(Context context, String httpUrl, T obj) {
        // Passing null params means the request carries no query pairs beyond those already in the
        // URL.
        return get(context, httpUrl, null, obj);
    }

    public T acquire(Context context, String httpUrl, HashMap<String, String> params, T obj,
            String filePath, long startPosition) {
        // Returns obj unchanged (possibly null) instead of the null that get returns for an empty
        // URL.
        if (obj == null || StringUtils.isEmpty(httpUrl)) {
            return obj;
        }
        return get(context, httpUrl, params, obj);
    }

    public T acquire(Context context, String httpUrl, HashMap<String, String> params,
            NameValuePair nameValuePair, T obj, String filePath, long startPosition) {
        if (obj == null || StringUtils.isEmpty(httpUrl)) {
            return obj;
        }
        return get(context, httpUrl, params, nameValuePair, obj);
    }

    /**
     * 获取数据
     * 
     * @param httpUrl
     *            请求地址
     * @return T
     */
    public T acquire(Context context, String httpUrl, T obj, long startPosition) {
        // Forwards with null params and a null file path.
        return acquire(context, httpUrl, null, obj, null, startPosition);
    }

    /**
     * 获取数据
     * 
     * @param httpUrl
     *            请求地址
     * @return T
     */
    public T acquire(Context context, String httpUrl, T obj, String filePath, long startPosition) {
        return acquire(context, httpUrl, null, obj, filePath, startPosition);
    }

    /**
     * 以POST方式获取数据
     * 
     * @param context
     * @param url
     * @param params
     * @param entry
     * @return
     */
    public T post(Context context, String url, ArrayList<BasicNameValuePair> params, T entry) {
        // A null entry returns null without any network access.
        if (entry != null) {
            boolean networkConnected = NetworkHelpers.isNetworkConnected(context);
            if (!networkConnected) {
                entry.setErrorCode(-900);
            } else {
                entry.resetState();
                HttpResult response = null;
                try {
                    if (context == null) {
                        context = PlayerManager.getAppContext();
                    }
                    HttpProvider provider = new HttpProvider();
                    DataHttpListener listener = new DataHttpListener();
                    // Every POST carries an Accept-Encoding: gzip header.
                    response = provider.doPost(url, params, listener, new BasicNameValuePair(
                            "Accept-Encoding", "gzip"));

                    // read returns entry unchanged when response is null.
                    entry = read(response, listener, entry);
                } catch (Throwable e) {
                    entry.setErrorCode(-902);
                    e.printStackTrace();
                }

            }
        }
        return entry;

    }

    /**
     * parseObj json转obj
     * 
     * @param response
     */
    public T parseObj(String response, T entry) {
        // Both null and empty bodies become -902; entry must not be null here.
        if (StringUtils.isEmpty(response)) {
            entry.setErrorCode(-902);
        } else {
            try {
                // Only JsonSyntaxException is handled locally; other exceptions reach the caller,
                // which in get and post turns them into -902.
                entry.parse(response);
            } catch (JsonSyntaxException e) {
                entry.setErrorCode(-902);
                e.printStackTrace();
                return entry;
            }
            // The raw JSON is held only weakly, so it can be collected and the reference may later
            // read as null.
            entry.setmJsonReference(new WeakReference<String>(response));
            // Runs after a successful parse, so the error code that parse set on entry is
            // remapped, e.g. 22005 becomes -904.
            HttpHelper.parseServerError(entry);
        }
        return entry;
    }

    /**
     * read ResponseData
     * 
     * @param response
     * @param listener
     * @param entry
     * @return
     * @throws IOException
     */
    private T read(HttpResult response, DataHttpListener listener, T entry) throws IOException {
        if (response != null) {
            // Parsing needs both a success flag and non-null listener data; if either is missing,
            // the status code decides the error instead.
            if (response.isSuccess() && listener.getData() != null) {
                String json = response.getResult();
                LogUtil.d(TAG, "response : " + json);
                if (entry != null) {
                    entry = parseObj(json, entry);
                    LogUtil.i(TAG, "object : " + entry);
                }
            } else {
                // Example: a 408 response sets -901, while a 500 falls to the default and sets
                // -907.
                switch (response.mStatusCode) {
                    case HttpStatus.SC_UNAUTHORIZED:
                        if (entry != null)
                            entry.setErrorCode(-905);
                        break;
                    case HttpStatus.SC_BAD_REQUEST:
                        if (entry != null)
                            entry.setErrorCode(-904);
                        break;
                    case HttpStatus.SC_REQUEST_TIMEOUT:
                        if (entry != null)
                            entry.setErrorCode(-901);
                        break;
                    default:
                        if (entry != null)
                            entry.setErrorCode(-907);
                }
            }
        }
        return entry;
    }
}
