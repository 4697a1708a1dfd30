/*
 * Collects a response body in memory. onStart creates a fresh buffer, onAdvance appends each chunk
 * to it, and onCompleted copies the buffer into the array that getData returns. onError clears
 * that array. onStart must run before onAdvance, because the buffer only exists from then on.
 */
package com.music.taihe.sdk.network.listener;

import com.music.taihe.sdk.network.HttpListener;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;

/**
 * 把正文收集到内存, 正文完整收到后由 getData() 取得
 */
public class DataHttpListener implements HttpListener {

    private ByteArrayOutputStream mBuffer;

    private byte[] mData;

    @Override
    public boolean onReady(String url) {
        return true;
    }

    @Override
    public boolean onResponse(HttpResponse response) {
        return true;
    }

    @Override
    public boolean onStart(long startPosition, long length) {
        mBuffer = new ByteArrayOutputStream();
        // Cleared so a restarted transfer never exposes the body of an earlier one.
        mData = null;
        return true;
    }

    @Override
    public boolean onAdvance(byte[] buffer, int offset, int count) {
        mBuffer.write(buffer, offset, count);
        return true;
    }

    @Override
    public boolean onCompleted() {
        mData = mBuffer.toByteArray();
        return true;
    }

    /**
     * 出错时丢掉收到的数据
     */
    @Override
    public void onError(int errorCode) {
        mData = null;
    }

    @Override
    public boolean onRelease() {
        // Only the buffer is dropped; mData stays, so getData still works after release.
        mBuffer = null;
        return true;
    }

    /**
     * 完整的正文, 没有完整收到时为 null
     */
    public byte[] getData() {
        return mData;
    }
}
