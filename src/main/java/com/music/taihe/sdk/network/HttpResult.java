/*
 * Outcome of one request, filled in by the executor: the status code, the success flag and, for
 * collected bodies, the decoded text.
 */
package com.music.taihe.sdk.network;

/**
 * 一次请求的结果
 */
public class HttpResult {

    /**
     * HTTP 状态码; 没有收到响应时为 0, 连接或读取超时为 408
     */
    public int mStatusCode;

    /**
     * 正文完整收到, 监听器也确认完成
     */
    public boolean mSuccess;

    /**
     * 正文的文本, 只有 DataHttpListener 收集的正文才有, 其它为 null
     */
    public String mResult;

    public boolean isSuccess() {
        return mSuccess;
    }

    public String getResult() {
        return mResult;
    }
}
