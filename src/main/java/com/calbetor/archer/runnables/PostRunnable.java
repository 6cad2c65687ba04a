/*
 * Sends one POST to mUrl with optional string data and hands the response reader to an
 * OnPostRunnanleListener. Callers set the data, content type, charset and listener through chained
 * setters. run then opens the shared connection, applies headers and TLS, writes the body and
 * reads the reply. The abstract accessors at the end fix the return type of setFuture and setUrl
 * to JsonPostRunnable.
 */
package com.calbetor.archer.runnables;

import android.text.TextUtils;

import com.calbetor.archer.configure.ArcherCode;
import com.calbetor.archer.configure.Configure;
import com.calbetor.archer.listener.OnPostRunnanleListener;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Future;

/**
 * POST请求处理任务基类Runnable
 *
 */
public abstract class PostRunnable extends BaseRunnable {

    /**
     * Defaults to form encoding; mData is sent as given, so it must already match this type.
     */
    protected String contentType = "application/x-www-form-urlencoded";
    /**
     * Only sent as the Accept-Charset header; the body is always encoded as UTF-8.
     */
    protected String acceptCharset = "UTF-8";
    protected String mData;
    protected OnPostRunnanleListener mOnPostRunnanleListener = null;

    public PostRunnable setData(String data) {
        this.mData = data;
        return this;
    }

    public PostRunnable setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public PostRunnable setAcceptCharset(String acceptCharset) {
        this.acceptCharset = acceptCharset;
        return this;
    }

    public PostRunnable setOnPostRunnableListener(OnPostRunnanleListener mOnPostRunnanleListener) {
        this.mOnPostRunnanleListener = mOnPostRunnanleListener;
        return this;
    }

    public OnPostRunnanleListener getListener() {
        return mOnPostRunnanleListener;
    }

    @Override
    public void run() {
        try {
            // No empty-URL check is made here, so an empty mUrl fails in new URL and reaches
            // onFailure.
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setRequestProperty("Content-Type", contentType);
            conn.setRequestProperty("Accept-Charset", acceptCharset);
            conn.setConnectTimeout(Configure.RunnableConfigure.CONNECT_TIMEOUT);
            conn.setReadTimeout(Configure.RunnableConfigure.READ_TIMEOUT);
            conn.setRequestMethod("POST");

            appendSSL();

            // With no data, setDoOutput is skipped and no body is written.
            if (!TextUtils.isEmpty(mData)) {
                // Must come before getOutputStream, which otherwise throws ProtocolException.
                conn.setDoOutput(true);
                DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                out.write(mData.getBytes("UTF-8"));
                out.flush();
                out.close();
            }
            // As in GetRunnable, statuses of 400 and above make getInputStream throw, so they
            // arrive through the IOException branch; the reader goes to the listener unread and
            // unclosed.
            InputStreamReader isr = new InputStreamReader(conn.getInputStream());
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                if (mOnPostRunnanleListener != null) {
                    mOnPostRunnanleListener.onSuccess(ArcherCode.SUCCESS_CODE, isr);
                }
            } else {
                if (mOnPostRunnanleListener != null) {
                    mOnPostRunnanleListener.onFailure(ArcherCode.FAILURE_CODE, "当前请求服务器返回的ResponseCode : " + responseCode);
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (mOnPostRunnanleListener != null) {
                mOnPostRunnanleListener.onFailure(ArcherCode.FAILURE_CODE, e.getLocalizedMessage());
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (mOnPostRunnanleListener != null) {
                mOnPostRunnanleListener.onFailure(ArcherCode.FAILURE_CODE, e.getLocalizedMessage());
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            if (mOnPostRunnanleListener != null) {
                mOnPostRunnanleListener.onFailure(ArcherCode.FAILURE_CODE, e.getLocalizedMessage());
            }
        } catch (KeyManagementException e) {
            e.printStackTrace();
            if (mOnPostRunnanleListener != null) {
                mOnPostRunnanleListener.onFailure(ArcherCode.FAILURE_CODE, e.getLocalizedMessage());
            }
        }
    }

    @Override
    public abstract Future<?> getFuture();

    @Override
    public abstract String getUrl();

    /**
     * Redeclared abstract with JsonPostRunnable as the return type of setFuture and setUrl, so any
     * concrete subclass must return that type from both.
     */
    @Override
    public abstract JsonPostRunnable setFuture(Future<?> mFuture);

    @Override
    public abstract JsonPostRunnable setUrl(String url);
}
