/*
 * Writes a response body straight into one file through a RandomAccessFile opened in onStart, and
 * can resume from a byte offset. onAdvance writes each chunk at the current position. onCompleted,
 * onError and onRelease all go through close(), which can run any number of times because it
 * returns early once the file is closed.
 */
package com.music.taihe.sdk.network.listener;

import com.music.taihe.sdk.network.HttpListener;
import com.music.taihe.sdk.utils.log.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.http.HttpResponse;

/**
 * 把正文写到指定的文件。不经缓冲直接写入, 所以 onCompleted 时文件内容已经可读。
 */
public class FileHttpListener implements HttpListener {
    private static final String TAG = "FileHttpListener";

    private File mTargetFile;

    private RandomAccessFile mOutput;

    public FileHttpListener(String path) {
        mTargetFile = new File(path);
    }

    public File getTargetFile() {
        return mTargetFile;
    }

    @Override
    public boolean onReady(String url) {
        return true;
    }

    @Override
    public boolean onResponse(HttpResponse response) {
        return true;
    }

    /**
     * 从 startPosition 接着写 (0 时覆盖整个文件)
     */
    @Override
    public boolean onStart(long startPosition, long length) {
        try {
            mOutput = new RandomAccessFile(mTargetFile, "rw");
            // Truncating to the resume point drops any bytes beyond it; e.g. a 5000-byte partial
            // file resumed at 3000 is cut to 3000 bytes, and writing continues at offset 3000.
            mOutput.setLength(startPosition);
            mOutput.seek(startPosition);
            return true;
        } catch (IOException e) {
            LogUtil.e(TAG, "open " + mTargetFile.getAbsolutePath(), e);
            return false;
        }
    }

    @Override
    public boolean onAdvance(byte[] buffer, int offset, int count) throws IOException {
        mOutput.write(buffer, offset, count);
        return true;
    }

    @Override
    public boolean onCompleted() {
        return close();
    }

    /**
     * 关闭文件, 写了一半的文件留给调用者处理
     */
    @Override
    public void onError(int errorCode) {
        LogUtil.e(TAG, "download " + mTargetFile.getAbsolutePath() + " error " + errorCode);
        close();
    }

    @Override
    public boolean onRelease() {
        return close();
    }

    /**
     * mOutput is set to null only after a successful close, so a failed close is tried again by
     * the next call.
     */
    private boolean close() {
        if (mOutput == null) {
            return true;
        }
        try {
            mOutput.close();
            mOutput = null;
            return true;
        } catch (IOException e) {
            LogUtil.e(TAG, "close " + mTargetFile.getAbsolutePath(), e);
            return false;
        }
    }
}
