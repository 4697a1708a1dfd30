package com.music.taihe.sdk.network;

import org.apache.http.HttpResponse;

/**
 * Callbacks for one request: ready, response, start or resume, content chunks, completion, error
 * and release. For content, only buffer[offset, offset + count) is valid. The boolean results go
 * back to the caller.
 */
public interface HttpListener {
    /**
     * read when read url called
     * 
     * @param url
     * @return
     */
    public boolean onReady(String url);

    /**
     * read when receive http response
     * 
     * @param response
     * @return
     */
    public boolean onResponse(HttpResponse response);

    /**
     * read when download start or resume download
     * 
     * @param startPosition
     * @param length
     * @return
     * @throws Throwable
     */
    public boolean onStart(long startPosition, long length) throws Throwable;

    /**
     * read When receive download content
     * 
     * @param buffer
     * @param offset
     * @param count
     * @return
     * @throws Throwable
     */
    public boolean onAdvance(byte[] buffer, int offset, int count) throws Throwable;

    /**
     * read when download complete flag
     * 
     * @return
     * @throws Throwable
     */
    public boolean onCompleted() throws Throwable;

    /**
     * read when error
     * 
     * @param errorCode
     * @throws Throwable
     */
    public void onError(int errorCode) throws Throwable;

    /**
     * read when realse resouce
     * 
     * @return
     * @throws Throwable
     */
    public boolean onRelease() throws Throwable;
}
