/*
 * Downloads mUrl into a local file and resumes an interrupted transfer. Bytes are appended to a
 * path ending in .downloading, and that file's length becomes the Range start of the next request;
 * the file is renamed to the final path only when the stream ends. Call setUrl, then setSavePath
 * (or let run derive the name), and set STATE to true before run. redirect opens the shared
 * connection, checkFileLength inspects it, and run reads it, disconnects it and reports the
 * outcome to the listener.
 */
package com.calbetor.archer.runnables;

import android.content.Context;
import android.text.TextUtils;

import com.calbetor.archer.configure.ArcherCode;
import com.calbetor.archer.configure.Configure;
import com.calbetor.archer.log.Log;
import com.calbetor.archer.utils.ArcherExternalOverFroyo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 文件下载任务，支持断点续传
 *
 */
public class DownRunnable extends GetRunnable {

    /**
     * Receives preview, progress and the final result; every callback is skipped while it is null.
     */
    private OnDownRunnableListener mOnDownRunnableListener = null;
    /**
     * 存储本地文件名
     */
    private String uniqueName = "";
    /**
     * 自定义本地文件保存路径
     */
    private String savePath = "";
    /**
     * 自定义本地文件下载中保存路径
     */
    private String downloadingPath = "";
    /**
     * 当前进度
     */
    private long currentSaveLength = 0;
    /**
     * 开始下载位置
     */
    private long startDownPosition = 0;
    /**
     * 总大小
     */
    private long contentLength = 0;
    /**
     * 针对文件传输的写入流
     */
    private FileOutputStream fos = null;
    /**
     * 输入流
     */
    private InputStream iStream = null;
    /**
     * 使用原子操作属性类封装int的操作，防止在访问时出现线程安全问题
     */
    private AtomicInteger redirectNum = new AtomicInteger(0);

    /**
     * Checked before each chunk is written: false stops the copy at the next read with no
     * callback, leaving the partial file for a later resume.
     */
    public volatile boolean STATE = false;

    /**
     * Only the context is set here; the URL must be given through setUrl before setSavePath or
     * run.
     */
    public DownRunnable(Context context) {
        this.context = context;
    }

    /**
     * 设置上下文
     *
     * @param context
     * @return
     */
    public DownRunnable setContext(Context context) {
        this.context = context;
        return this;
    }

    /**
     * 指定存储文件的名字，为空时使用url的最后一段作为文件名
     *
     * @param fileName
     * @return
     */
    public DownRunnable setSavePath(String fileName) {
        // Needs mUrl, so setUrl must come first; with no URL the paths stay empty.
        if (TextUtils.isEmpty(mUrl)) {
            return this;
        }
        if (TextUtils.isEmpty(fileName)) {
            if (mUrl.contains("/")) {
                String[] s = mUrl.split("/");
                String fName = s[s.length - 1] + ".downloading";
                downloadingPath = ArcherExternalOverFroyo.getInstance(context).createExternalFile(fName);
            } else {
                downloadingPath = ArcherExternalOverFroyo.getInstance(context).createExternalFile(mUrl + ".downloading");
            }
        } else {
            downloadingPath = ArcherExternalOverFroyo.getInstance(context).createExternalFile(fileName + ".downloading");
        }
        // The final path is the in-progress path with every .downloading removed, e.g.
        // /x/b.apk.downloading becomes /x/b.apk.
        savePath = downloadingPath.replace(".downloading", "");
        Log.d("Archer", "DownRunnable savePath : " + savePath);
        return this;
    }

    public DownRunnable setListener(OnDownRunnableListener mOnDownRunnableListener) {
        this.mOnDownRunnableListener = mOnDownRunnableListener;
        return this;
    }

    public OnDownRunnableListener getDownRunnableListener() {
        return mOnDownRunnableListener;
    }

    @Override
    public DownRunnable setFuture(Future<?> mFuture) {
        this.mFuture = mFuture;
        return this;
    }

    @Override
    public Future<?> getFuture() {
        return mFuture;
    }

    @Override
    public DownRunnable setUrl(String url) {
        this.mUrl = url;
        return this;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    // 确认文件完整性
    public void checkFileLength() {
        if (conn == null) {
            return;
        }
        File file = new File(downloadingPath);
        String range = conn.getHeaderField("Content-Range");
        // No usable Content-Range means the server is not resuming, e.g. a plain 200 reply with
        // the whole body, so the stale partial file is deleted and counting restarts at zero.
        if (range == null || !range.contains("/")) {
            if (file.exists()) {
                file.delete();
                startDownPosition = 0;
                currentSaveLength = 0;
                android.util.Log.d("update", "download exception retry");
            }
            return;
        }
        try {
            int end = range.lastIndexOf("/");
            // The total follows the last slash: bytes 500-999/1000 gives 1000.
            long totalLength = Long.parseLong(range.substring(end + 1));
            android.util.Log.d("update", "download " + totalLength);
            // A partial file shorter than the total keeps the resume going; a file already as long
            // as the total, or longer, is deleted and the download restarts. A header that fails
            // to parse is only logged, and the resume continues.
            if (totalLength > file.length() || !file.exists()) {
                return;
            }
            file.delete();
            startDownPosition = 0;
            currentSaveLength = 0;
            android.util.Log.d("update", "download exception retry");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        if (TextUtils.isEmpty(mUrl)) {
            return;
        }
        if (TextUtils.isEmpty(savePath)) {
            // No path has been chosen yet, so it is derived from the last segment of the URL.
            setSavePath(null);
        }
        File fileIng = new File(downloadingPath);
        File fileSuccess = new File(savePath);
        // A finished file from an earlier run is reported as success without any request, and a
        // leftover partial file is removed.
        if (fileSuccess.exists()) {
            if (fileIng.exists()) {
                fileIng.delete();
            }
            if (mOnDownRunnableListener != null) {
                mOnDownRunnableListener.onComplete(ArcherCode.SUCCESS_CODE, fileSuccess.getAbsolutePath());
            }
            return;
        }
        try {
            if (fileIng.exists()) {
                // The partial file's length is both the Range start and the base for progress.
                currentSaveLength = fileIng.length();
                startDownPosition = currentSaveLength;
            }
            int redirectCode = redirect(mUrl, currentSaveLength);
            if (redirectCode == ArcherCode.START_DOWNLOAD_CODE) {
                // 用于验证下载文件的完整性
                checkFileLength();
                // The Content-Length of this reply covers only the remaining bytes, so the saved
                // part is added: 500 saved plus 500 sent gives 1000. After a reset by
                // checkFileLength, the saved part is 0 and the full length stands alone.
                contentLength = conn.getContentLength() + currentSaveLength;
                if (mOnDownRunnableListener != null) {
                    mOnDownRunnableListener.onPreview(startDownPosition, contentLength);
                }
                iStream = conn.getInputStream();
                // Append mode keeps the resumed bytes and adds the new ones after them.
                fos = new FileOutputStream(fileIng, true);
                byte[] buf = new byte[1024 * 100];
                int len = -1;
                while ((len = iStream.read(buf)) != -1) {
                    if (STATE) {
                        fos.write(buf, 0, len);
                        currentSaveLength += len;
                        if (mOnDownRunnableListener != null) {
                            mOnDownRunnableListener.onProgress(startDownPosition, currentSaveLength, contentLength);
                        }
                    } else {
                        return;
                    }
                }
                // A failed rename leaves the data under the .downloading name and reports failure.
                if (fileIng.renameTo(fileSuccess)) {
                    if (fileIng.exists()) {
                        fileIng.delete();
                    }
                    if (mOnDownRunnableListener != null) {
                        mOnDownRunnableListener.onComplete(ArcherCode.SUCCESS_CODE, fileSuccess.getAbsolutePath());
                    }
                } else {
                    if (mOnDownRunnableListener != null) {
                        mOnDownRunnableListener.onFailure(ArcherCode.FAILURE_CODE, "重命名失败");
                    }
                }
            } else {
                // redirect returns CANCEL_CODE only for an empty path, which includes a 301 or 302
                // reply without a Location header.
                if (redirectCode == ArcherCode.CANCEL_CODE) {
                    if (mOnDownRunnableListener != null) {
                        mOnDownRunnableListener.onCancel(ArcherCode.CANCEL_CODE, "交互取消");
                    }
                } else if (redirectCode == ArcherCode.FAILURE_CODE) {
                    if (mOnDownRunnableListener != null) {
                        mOnDownRunnableListener.onFailure(ArcherCode.FAILURE_CODE, "下载失败");
                    }
                } else if (redirectCode == ArcherCode.COMPLETE_CODE) {
                    // No body was read because the server reported nothing left, so any partial
                    // file is taken as complete and reported with COMPLETE_CODE rather than
                    // SUCCESS_CODE.
                    if (fileIng.exists()) {
                        fileIng.renameTo(fileSuccess);
                    }
                    if (mOnDownRunnableListener != null) {
                        mOnDownRunnableListener.onComplete(ArcherCode.COMPLETE_CODE, fileSuccess.getAbsolutePath());
                    }
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (mOnDownRunnableListener != null) {
                mOnDownRunnableListener.onFailure(ArcherCode.FAILURE_CODE, e.getLocalizedMessage());
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            if (mOnDownRunnableListener != null) {
                mOnDownRunnableListener.onFailure(ArcherCode.TIMEOUT_CODE, e.getLocalizedMessage());
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (mOnDownRunnableListener != null) {
                mOnDownRunnableListener.onFailure(ArcherCode.FAILURE_CODE, e.getLocalizedMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (mOnDownRunnableListener != null) {
                mOnDownRunnableListener.onFailure(ArcherCode.FAILURE_CODE, e.getLocalizedMessage());
            }
        } finally {
            // Closes what this run opened and nulls the connection, so the next request opens a
            // fresh one.
            try {
                if (fos != null) {
                    fos.close();
                }
                if (iStream != null) {
                    iStream.close();
                }
                if (conn != null) {
                    conn.disconnect();
                    conn = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 发起下载请求，处理重定向
     *
     * @param path
     * @param down_len
     * @return
     * @throws IOException
     */
    public int redirect(String path, long down_len) throws IOException {
        // Opens the shared connection with a Range header starting at down_len and maps the reply
        // to an ArcherCode; run chooses its path from that code.
        if (TextUtils.isEmpty(path)) {
            return ArcherCode.CANCEL_CODE;
        }
        if (down_len < 0) {
            return ArcherCode.FAILURE_CODE;
        }
        conn = (HttpURLConnection) new URL(path).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(Configure.RunnableConfigure.CONNECT_TIMEOUT);
        conn.setReadTimeout(Configure.RunnableConfigure.READ_TIMEOUT);
        // Identity encoding keeps the byte counts equal to the file bytes, so Content-Length and
        // the Range offset match what is written.
        conn.setRequestProperty("Accept-Encoding", "identity");
        conn.setRequestProperty("Range", "bytes=" + down_len + "-");
        // getContentLength sends the request, and -1 (length unknown) is treated as failure. The
        // next test holds only for a length of 0, e.g. 500 >= 500 + 0, which means nothing is left
        // and yields COMPLETE_CODE.
        long max_length = conn.getContentLength();
        if (down_len < 0 || max_length < 0) {

            return ArcherCode.FAILURE_CODE;
        } else if (down_len >= down_len + max_length) {
            return ArcherCode.COMPLETE_CODE;
        } else {
            int code = conn.getResponseCode();
            // Only 301 and 302 are followed, with the same offset. The counter is checked before
            // it grows, so three redirects are followed: at values 0, 1 and 2 it recurses, and a
            // fourth redirect finds 3, resets it and fails.
            if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP) {
                String redirectUrl = conn.getHeaderField("Location");
                if (redirectNum.get() <= 2) {
                    redirectNum.incrementAndGet();
                    return redirect(redirectUrl, down_len);
                } else {
                    redirectNum.set(0);
                    return ArcherCode.FAILURE_CODE;
                }
            } else if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
                redirectNum.set(0);
                return ArcherCode.START_DOWNLOAD_CODE;
            } else if (code == 416) {
                redirectNum.set(0);
                return ArcherCode.COMPLETE_CODE;
            }
        }
        return ArcherCode.FAILURE_CODE;
    }

    /**
     * 文件下载回调接口
     *
     */
    public interface OnDownRunnableListener {

        /**
         * Called once before streaming with the resume offset and the expected total; onProgress
         * follows each written chunk with the running count.
         */
        void onPreview(long startPosition, long maxLength);

        void onProgress(long startPosition, long currentPosition, long totalLength);

        void onCancel(int stateCode, String desc);

        void onComplete(int stateCode, String savePath);

        void onFailure(int stateCode, String desc);
    }
}
