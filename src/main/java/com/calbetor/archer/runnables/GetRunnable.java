/*
 * Runs one GET request on mUrl and hands the response reader to an OnGetRunnableListener. A status
 * of 200 or 206 goes to onSuccess; other statuses and any caught exception go to onFailure. The
 * reader is passed on unread, and run closes neither it nor the connection. The context field is
 * unused here; it is filled by DownRunnable, which also reuses the shared connection and URL.
 */
package com.calbetor.archer.runnables;

import android.content.Context;
import android.text.TextUtils;

import com.calbetor.archer.configure.ArcherCode;
import com.calbetor.archer.configure.Configure;
import com.calbetor.archer.listener.OnGetRunnableListener;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Future;

/**
 * GET请求处理任务Runnable
 *
 */
public class GetRunnable extends BaseRunnable {

    /**
     * 上下文
     */
    protected Context context;
    /**
     * Get请求回调接口
     */
    protected OnGetRunnableListener mOnGetRunnableListener = null;

    /**
     * Both values can also be set later by the chained setters.
     */
    public GetRunnable(String url, OnGetRunnableListener mOnGetRunnableListener) {
        this.mUrl = url;
        this.mOnGetRunnableListener = mOnGetRunnableListener;
    }

    /**
     * Used with the setters; set the URL before run, or run does nothing.
     */
    public GetRunnable() {

    }

    @Override
    public GetRunnable setFuture(Future<?> mFuture) {
        this.mFuture = mFuture;
        return this;
    }

    @Override
    public Future<?> getFuture() {
        return mFuture;
    }

    @Override
    public GetRunnable setUrl(String url) {
        this.mUrl = url;
        return this;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    /**
     * 设置回调接口
     *
     * @param mOnGetRunnableListener
     * @return
     */
    public GetRunnable setOnGetRunnableListener(OnGetRunnableListener mOnGetRunnableListener) {
        this.mOnGetRunnableListener = mOnGetRunnableListener;
        return this;
    }

    /**
     * 获取回调接口
     *
     * @return
     */
    public OnGetRunnableListener getListener() {
        return mOnGetRunnableListener;
    }

    @Override
    public void run() {

        // No URL means no request and no callback.
        if (TextUtils.isEmpty(mUrl)) {
            return;
        }

        try {
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setConnectTimeout(Configure.RunnableConfigure.CONNECT_TIMEOUT);
            conn.setReadTimeout(Configure.RunnableConfigure.READ_TIMEOUT);
            conn.setRequestMethod("GET");

            // Applied before getInputStream, which is the call that connects.
            appendSSL();

            // For status 400 and above getInputStream throws, so those replies reach the listener
            // through the IOException branch, and the else below sees only other statuses below
            // 400.
            InputStreamReader isr = new InputStreamReader(conn.getInputStream());

            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                if (mOnGetRunnableListener != null) {
                    mOnGetRunnableListener.onSuccess(ArcherCode.SUCCESS_CODE, isr);
                }
            } else {
                if (mOnGetRunnableListener != null) {
                    mOnGetRunnableListener.onFailure(ArcherCode.FAILURE_CODE, "未能正确读取服务端返回值...");
                }
            }
        } catch (MalformedURLException e) {
            if (mOnGetRunnableListener != null) {
                mOnGetRunnableListener.onFailure(ArcherCode.FAILURE_CODE, e.getLocalizedMessage());
            }
        } catch (IOException e) {
            if (mOnGetRunnableListener != null) {
                mOnGetRunnableListener.onFailure(ArcherCode.FAILURE_CODE, e.getLocalizedMessage());
            }
        } catch (NoSuchAlgorithmException e) {
            if (mOnGetRunnableListener != null) {
                mOnGetRunnableListener.onFailure(ArcherCode.FAILURE_CODE, e.getLocalizedMessage());
            }
        } catch (KeyManagementException e) {
            if (mOnGetRunnableListener != null) {
                mOnGetRunnableListener.onFailure(ArcherCode.FAILURE_CODE, e.getLocalizedMessage());
            }
        }
    }
}
