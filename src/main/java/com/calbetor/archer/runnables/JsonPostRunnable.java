/*
 * A POST task whose reply is read as text and parsed into a JSONObject.
 * setOnJsonPostRunnableCallback wraps the caller's callback in the post listener. run is
 * PostRunnable's request unchanged, so the callback must be set before running.
 */
package com.calbetor.archer.runnables;

import com.calbetor.archer.configure.ArcherCode;
import com.calbetor.archer.listener.OnPostRunnanleListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonPostRunnable extends PostRunnable {

    @Override
    public JsonPostRunnable setFuture(Future<?> mFuture) {
        this.mFuture = mFuture;
        return this;
    }

    @Override
    public Future<?> getFuture() {
        return mFuture;
    }

    @Override
    public JsonPostRunnable setUrl(String url) {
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
     * @param callback
     * @return
     */
    public JsonPostRunnable setOnJsonPostRunnableCallback(final OnJsonPostRunnableCallback callback) {
        // Replaces any listener set earlier through setOnPostRunnableListener.
        setOnPostRunnableListener(new OnPostRunnanleListener() {
            @Override
            public void onSuccess(int stateCode, InputStreamReader isr) {
                try {
                    BufferedReader reader = new BufferedReader(isr);
                    StringBuffer buffer = new StringBuffer();
                    String line = "";
                    // Lines are joined without their breaks, which JSON allows because breaks are
                    // only whitespace between tokens.
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }
                    // The body must be a JSON object; an array or other text throws JSONException
                    // and goes to onFailure.
                    JSONObject jsonObject = new JSONObject(buffer.toString());
                    if (callback != null) {
                        callback.onSuccess(ArcherCode.SUCCESS_CODE, jsonObject);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        // Failures and cancels are reported with code 1 in place of an ArcherCode,
                        // and the incoming stateCode is dropped.
                        callback.onFailure(1, "io异常 : " + e.getLocalizedMessage());
                    }
                } catch (JSONException e) {
                    if (callback != null) {
                        callback.onFailure(1, "json异常 : " + e.getLocalizedMessage());
                    }
                }
            }

            @Override
            public void onFailure(int stateCode, String desc) {
                if (callback != null) {
                    callback.onFailure(1, desc);
                }
            }

            @Override
            public void onCancel(int stateCode, String desc) {
                if (callback != null) {
                    callback.onCancel(1, desc);
                }
            }
        });
        return this;
    }

    @Override
    public void run() {
        super.run();
    }

    /**
     * These methods run on the thread that runs the task, since run calls the listener directly.
     */
    public interface OnJsonPostRunnableCallback {

        void onSuccess(int stateCode, JSONObject jsonObject);

        void onFailure(int stateCode, String desc);

        void onCancel(int stateCode, String desc);
    }
}
