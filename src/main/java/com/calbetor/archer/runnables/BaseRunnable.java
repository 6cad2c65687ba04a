/*
 * Common state for the request tasks: a Future kept for cancelling, the target URL, and one
 * HttpURLConnection that a subclass's run() opens. appendSSL() and closeHttpURLConnection() act on
 * that shared connection, so both do nothing while it is still null.
 */
package com.calbetor.archer.runnables;

import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Archer框架任务基类
 *
 */
public abstract class BaseRunnable implements Runnable {

    /**
     * 控制任务取消
     */
    protected Future<?> mFuture = null;
    /**
     * 用来获取输入流
     */
    protected HttpURLConnection conn = null;
    /**
     * 访问链接
     */
    protected String mUrl = "";

    /**
     * 请重写该方法
     */
    @Override
    public void run() {
    }

    public abstract BaseRunnable setFuture(Future<?> mFuture);

    public abstract Future<?> getFuture();

    public abstract BaseRunnable setUrl(String url);

    public abstract String getUrl();

    public BaseRunnable create() {
        return this;
    }

    /**
     * 追加 HTTPS 配置
     *
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     */
    public void appendSSL() throws NoSuchAlgorithmException, KeyManagementException {
        // Only an HTTPS connection gets the TLS socket factory; a null or plain HTTP connection is
        // left as is. Call it after opening the connection but before it connects, as GetRunnable
        // and PostRunnable do.
        if (conn != null && conn instanceof HttpsURLConnection) {
            SSLContext ctx = SSLContext.getInstance("TLS");
            // 使用系统默认的证书校验
            ctx.init(null, null, null);
            ((HttpsURLConnection) conn).setSSLSocketFactory(ctx.getSocketFactory());
        }
    }

    /**
     * 关闭HttpURLConnection链接
     */
    public void closeHttpURLConnection() {
        if (conn != null) {
            conn.disconnect();
        }
    }
}
