/*
 * Robolectric tests that drive Archer's get, JSON post and download tasks against an in-process
 * JDK HttpServer on a random loopback port, and also cover its thread pool, permission flow,
 * network check and log facade. setUp registers one handler per path, builds an Activity with
 * storage permission granted and initialises the Archer from getInstance on it. tearDown releases
 * any held slow response and stops the server. Listener callbacks append short strings to mEvents,
 * and each test waits on the task's Future with a timeout before comparing that list. Download
 * checks read files under the Activity's external files directory.
 */
package com.calbetor.archer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.calbetor.archer.configure.Configure;
import com.calbetor.archer.listener.OnGetRunnableListener;
import com.calbetor.archer.listener.OnPostRunnanleListener;
import com.calbetor.archer.log.Log;
import com.calbetor.archer.runnables.DownRunnable;
import com.calbetor.archer.runnables.GetRunnable;
import com.calbetor.archer.runnables.JsonPostRunnable;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Archer的各项任务，对本机127.0.0.1上的测试服务器
 */
@RunWith(RobolectricTestRunner.class)
public class ArcherTest {

    /**
     * Thousand-byte payload for the file endpoints: byte i is 'a' + i % 26, so bytes 0 to 25 read
     * a to z and byte 26 is 'a' again. A part appended at the wrong offset therefore fails the
     * byte-for-byte comparisons.
     */
    private static final byte[] FILE = new byte[1000];

    static {
        for (int i = 0; i < FILE.length; i++) {
            FILE[i] = (byte) ('a' + i % 26);
        }
    }

    private HttpServer mServer;
    private String mBase;
    private Activity mActivity;
    private Archer mArcher;
    /**
     * Server handler threads and listener callbacks write these while the test thread reads them,
     * hence the synchronized wrappers.
     */
    private final List<String> mRanges = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Latches for /slow.bin: started counts both slow requests reaching their first flush, release
     * lets held handlers finish, and ended trips when a handler's write or wait fails.
     */
    private final CountDownLatch mSlowStarted = new CountDownLatch(2);
    private final CountDownLatch mSlowRelease = new CountDownLatch(1);
    private final CountDownLatch mSlowEnded = new CountDownLatch(1);

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the OS choose a free port, and backlog 0 asks for the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a /slow.bin handler block without stalling requests to the other
        // paths.
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/get", exchange -> answer(exchange, 200, "hello".getBytes()));
        mServer.createContext("/missing", exchange -> answer(exchange, 404, "no".getBytes()));
        // Echoes the raw request body as a JSON string under "body", so a=1&b=2 comes back as
        // {"body":"a=1&b=2"}.
        mServer.createContext("/json", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer(exchange, 200, ("{\"body\":" + JSONObject.quote(body) + "}").getBytes());
        });
        // Answers 200 with a body that is not JSON, which drives the parse-failure path.
        mServer.createContext("/text", exchange -> answer(exchange, 200, "not json".getBytes()));
        // Records every Range header, then strips each non-digit from it, so "bytes=300-" parses
        // to 300; a missing header starts at 0.
        mServer.createContext("/file.bin", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            mRanges.add(range);
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // A start at or past the end, such as 1000 for a part that already holds the whole
            // file, answers 416.
            if (from >= FILE.length) {
                answer(exchange, 416, "range".getBytes());
                return;
            }
            // Only a partial answer carries Content-Range: from 300 it reads "bytes 300-999/1000"
            // with a 700-byte body and status 206.
            if (from > 0) {
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-999/1000");
            }
            answer(exchange, from > 0 ? 206 : 200, Arrays.copyOfRange(FILE, from, FILE.length));
        });
        // Ignores any Range and sends the whole file with 200, the case where a resume is refused.
        mServer.createContext("/plain.bin", exchange -> answer(exchange, 200, FILE));
        mServer.createContext("/slow.bin", exchange -> {
            // Declares 8,000,000 bytes but sends only the first 1000 before blocking, so a
            // download is still mid-stream when a test cancels it.
            exchange.sendResponseHeaders(200, 8_000_000);
            OutputStream out = exchange.getResponseBody();
            try {
                out.write(FILE);
                out.flush();
                // Counts down once the first 1000 bytes are flushed; closeCancelsDownload waits
                // here for both of its slow requests.
                mSlowStarted.countDown();
                // Holds the handler until the test or tearDown releases it, for at most 10
                // seconds.
                mSlowRelease.await(10, TimeUnit.SECONDS);
                // The remaining 7,999,000 zero bytes make up the declared length.
                out.write(new byte[8_000_000 - FILE.length]);
                out.close();
            } catch (IOException | InterruptedException e) {
                // Reached when a write to a closed connection fails, as after cancellation, or
                // when the wait is interrupted.
                mSlowEnded.countDown();
            }
        });
        mServer.start();
        // The real port has to be read back from the bound address because 0 was requested.
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();

        // One fully set-up Activity serves as the Context, the permission requester and the
        // storage root.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Granting write permission up front lets downloads start at once; the permission test
        // revokes it again.
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mArcher = Archer.getInstance();
        mArcher.init(mActivity);
    }

    @After
    public void tearDown() {
        // Frees any /slow.bin handler still waiting so it does not sit out its 10-second timeout
        // after the server stops.
        mSlowRelease.countDown();
        mServer.stop(0);
    }

    /**
     * The length sent in the headers must equal the bytes written, and closing the body stream
     * ends the exchange.
     */
    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Reads only the first line; an IOException becomes part of the returned text so it shows up
     * in the asserted events.
     */
    private static String read(InputStreamReader isr) {
        try {
            return new BufferedReader(isr).readLine();
        } catch (IOException e) {
            return "io " + e;
        }
    }

    /**
     * Callbacks log "success <code> <first line>", "failure <code>" or "cancel <code>" into
     * mEvents.
     */
    private GetRunnable get(String path) {
        return new GetRunnable(mBase + path, new OnGetRunnableListener() {
            @Override
            public void onFailure(int statusCode, String error_msg) {
                mEvents.add("failure " + statusCode);
            }

            @Override
            public void onSuccess(int statusCode, InputStreamReader inputStreamReader) {
                mEvents.add("success " + statusCode + " " + read(inputStreamReader));
            }

            @Override
            public void onCancel(int ststusCode, String msg) {
                mEvents.add("cancel " + ststusCode);
            }
        });
    }

    /**
     * Logs every download callback; progress keeps only the current position, so one event looks
     * like "progress 1000".
     */
    private DownRunnable down(String path) {
        return new DownRunnable(mActivity).setUrl(mBase + path).setListener(new DownRunnable.OnDownRunnableListener() {
            @Override
            public void onPreview(long startPosition, long maxLength) {
                mEvents.add("preview " + startPosition + " " + maxLength);
            }

            @Override
            public void onProgress(long startPosition, long currentPosition, long totalLength) {
                mEvents.add("progress " + currentPosition);
            }

            @Override
            public void onCancel(int stateCode, String desc) {
                mEvents.add("cancel " + stateCode + " " + desc);
            }

            @Override
            public void onComplete(int stateCode, String savePath) {
                mEvents.add("complete " + stateCode + " " + savePath);
            }

            @Override
            public void onFailure(int stateCode, String desc) {
                mEvents.add("failure " + stateCode + " " + desc);
            }
        });
    }

    /**
     * Resolves under getExternalFilesDir(null), the same root ArcherExternalOverFroyo picks when
     * that call is non-null.
     */
    private File external(String name) {
        return new File(mActivity.getExternalFilesDir(null), name);
    }

    /**
     * Seeds a partial download holding the first 300 bytes, creating the directory first because
     * it may not exist yet.
     */
    private void writePart(String name) throws IOException {
        File part = external(name);
        part.getParentFile().mkdirs();
        Files.write(part.toPath(), Arrays.copyOf(FILE, 300));
    }

    @Test
    public void poolRunsFixedThreadsStopsAndStartsAgain() throws Exception {
        // With the pool shut down, a request is expected to be dropped, so the runnable never gets
        // a Future.
        mArcher.shutdownNow();
        GetRunnable dropped = get("/get");
        mArcher.getRequest(mActivity, dropped);
        assertNull(dropped.getFuture());

        mArcher.startExecutorService();
        // NUMBER + 1 blocking tasks go to a pool expected to run NUMBER threads, so exactly one
        // stays queued; with NUMBER 3, four tasks start only three.
        int number = Configure.FixThreadPool.NUMBER;
        CountDownLatch started = new CountDownLatch(number + 1);
        CountDownLatch release = new CountDownLatch(1);
        for (int i = 0; i <= number; i++) {
            ArcherExecutorService.getInstance().submit(() -> {
                started.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            });
        }
        // The half-second wait must time out with one count left, proving the extra task could not
        // start while the others block.
        assertFalse(started.await(500, TimeUnit.MILLISECONDS));
        assertEquals(1, started.getCount());
        release.countDown();
        // Releasing the blockers frees a thread for the queued task, so all counts reach zero.
        assertTrue(started.await(5, TimeUnit.SECONDS));

        GetRunnable get = get("/get");
        mArcher.getRequest(mActivity, get);
        get.getFuture().get(5, TimeUnit.SECONDS);
        // Success reports code 1 here even though the server sent 200.
        assertEquals(Arrays.asList("success 1 hello"), mEvents);
    }

    @Test
    public void getAnswersSuccessOrFailure() throws Exception {
        GetRunnable ok = get("/get");
        mArcher.getRequest(mActivity, ok);
        ok.getFuture().get(5, TimeUnit.SECONDS);
        GetRunnable missing = get("/missing");
        mArcher.getRequest(mActivity, missing);
        missing.getFuture().get(5, TimeUnit.SECONDS);
        // A 404 is expected to surface as onFailure with -1.
        assertEquals(Arrays.asList("success 1 hello", "failure -1"), mEvents);
    }

    @Test
    public void getWithEmptyUrlOrNullRunnableOrContextDoesNothing() throws Exception {
        // An empty URL still yields a Future that completes, yet no callback may fire.
        GetRunnable empty = get("");
        empty.setUrl("");
        mArcher.getRequest(mActivity, empty);
        empty.getFuture().get(5, TimeUnit.SECONDS);
        // A null runnable must be ignored without throwing.
        mArcher.getRequest(mActivity, null);
        GetRunnable noContext = get("/get");
        // A null Context leaves the runnable without a Future.
        mArcher.getRequest(null, noContext);
        assertNull(noContext.getFuture());
        assertTrue(mEvents.isEmpty());
    }

    @Test
    public void postAnswersJson() throws Exception {
        List<JSONObject> answers = new ArrayList<>();
        JsonPostRunnable post = new JsonPostRunnable().setUrl(mBase + "/json");
        // Form-style text sent as the body; /json returns it verbatim, which the final assertion
        // checks.
        post.setData("a=1&b=2");
        post.setOnJsonPostRunnableCallback(new JsonPostRunnable.OnJsonPostRunnableCallback() {
            @Override
            public void onSuccess(int stateCode, JSONObject jsonObject) {
                mEvents.add("success " + stateCode);
                answers.add(jsonObject);
            }

            @Override
            public void onFailure(int stateCode, String desc) {
                mEvents.add("failure " + stateCode + " " + desc);
            }

            @Override
            public void onCancel(int stateCode, String desc) {
            }
        });
        mArcher.postRequest(mActivity, post);
        post.getFuture().get(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("success 1"), mEvents);
        assertEquals("a=1&b=2", answers.get(0).getString("body"));
    }

    @Test
    public void postNotJsonFailsAndRawListenerGetsReader() throws Exception {
        JsonPostRunnable post = new JsonPostRunnable().setUrl(mBase + "/text");
        post.setOnJsonPostRunnableCallback(new JsonPostRunnable.OnJsonPostRunnableCallback() {
            @Override
            public void onSuccess(int stateCode, JSONObject jsonObject) {
                mEvents.add("success " + stateCode);
            }

            @Override
            public void onFailure(int stateCode, String desc) {
                // Only the prefix of the failure text is checked, because the rest comes from the
                // JSON parser's message.
                mEvents.add("failure " + stateCode + " " + desc.startsWith("json异常 : "));
            }

            @Override
            public void onCancel(int stateCode, String desc) {
            }
        });
        mArcher.postRequest(mActivity, post);
        post.getFuture().get(5, TimeUnit.SECONDS);

        // Same endpoint with only the raw OnPostRunnanleListener set: it receives the reader
        // itself, so the non-JSON body reaches it unparsed.
        JsonPostRunnable raw = new JsonPostRunnable().setUrl(mBase + "/text");
        raw.setOnPostRunnableListener(new OnPostRunnanleListener() {
            @Override
            public void onFailure(int statusCode, String error_msg) {
                mEvents.add("raw failure");
            }

            @Override
            public void onSuccess(int statusCode, InputStreamReader inputStreamReader) {
                mEvents.add("raw " + statusCode + " " + read(inputStreamReader));
            }

            @Override
            public void onCancel(int statusCode, String msg) {
            }
        });
        mArcher.postRequest(mActivity, raw);
        raw.getFuture().get(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("failure 1 true", "raw 1 not json"), mEvents);
    }

    @Test
    public void downloadSavesUnderLastSegmentThenAnswersAtOnce() throws Exception {
        // Without setSavePath the file is expected under the URL's last path segment.
        File saved = external("file.bin");
        DownRunnable first = down("/file.bin");
        mArcher.downOperate(mActivity, first);
        first.getFuture().get(5, TimeUnit.SECONDS);
        // The expected sequence has a single progress event, at 1000, followed by completion with
        // code 1.
        assertEquals(Arrays.asList("preview 0 1000", "progress 1000", "complete 1 " + saved.getAbsolutePath()), mEvents);
        assertArrayEquals(FILE, Files.readAllBytes(saved.toPath()));
        // The .downloading part must be gone once the file is complete.
        assertFalse(external("file.bin.downloading").exists());

        mEvents.clear();
        // A second download of an existing file is expected to complete at once without contacting
        // the server, so mRanges still holds one request.
        DownRunnable again = down("/file.bin");
        mArcher.downOperate(mActivity, again);
        again.getFuture().get(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("complete 1 " + saved.getAbsolutePath()), mEvents);
        assertEquals(1, mRanges.size());
    }

    @Test
    public void downloadResumesPartWithRange() throws Exception {
        // A 300-byte part must make the task send "bytes=300-" and report preview from 300, and
        // the finished file must still equal FILE byte for byte.
        writePart("custom.downloading");
        DownRunnable down = down("/file.bin").setSavePath("custom");
        mArcher.downOperate(mActivity, down);
        down.getFuture().get(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("bytes=300-"), mRanges);
        assertEquals("preview 300 1000", mEvents.get(0));
        assertArrayEquals(FILE, Files.readAllBytes(external("custom").toPath()));

        mEvents.clear();
        // A part already holding all 1000 bytes is expected to finish with code 3 rather than 1,
        // leaving the full content under the final name.
        Files.write(external("whole.downloading").toPath(), FILE);
        DownRunnable whole = down("/file.bin").setSavePath("whole");
        mArcher.downOperate(mActivity, whole);
        whole.getFuture().get(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("complete 3 " + external("whole").getAbsolutePath()), mEvents);
        assertArrayEquals(FILE, Files.readAllBytes(external("whole").toPath()));
    }

    @Test
    public void downloadWithoutExternalStorageSavesInFilesDir() throws Exception {
        // A getExternalFilesDir that returns null forces the internal files directory, where the
        // file must then appear.
        Context noExternal = new ContextWrapper(mActivity) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        };
        DownRunnable down = new DownRunnable(noExternal).setUrl(mBase + "/file.bin").setSavePath("inner");
        mArcher.downOperate(noExternal, down);
        down.getFuture().get(5, TimeUnit.SECONDS);
        assertArrayEquals(FILE, Files.readAllBytes(new File(mActivity.getFilesDir(), "inner").toPath()));
    }

    @Test
    public void downloadDropsPartWhenServerIgnoresRange() throws Exception {
        // A 300-byte part exists, but /plain.bin answers 200 with the full body, so the download
        // must restart from 0 instead of appending.
        writePart("plain.bin.downloading");
        DownRunnable down = down("/plain.bin");
        mArcher.downOperate(mActivity, down);
        down.getFuture().get(5, TimeUnit.SECONDS);
        assertEquals("preview 0 1000", mEvents.get(0));
        assertArrayEquals(FILE, Files.readAllBytes(external("plain.bin").toPath()));
    }

    @Test
    public void downloadWithoutPermissionAsksActivityAndRunsOnGrant() throws Exception {
        // With the permission revoked, downOperate must ask the Activity instead of starting: no
        // Future yet, and a request carrying WRITE_EXTERNAL_STORAGE_CODE.
        shadowOf(mActivity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownRunnable down = down("/file.bin");
        mArcher.downOperate(mActivity, down);
        assertNull(down.getFuture());
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertEquals(Archer.WRITE_EXTERNAL_STORAGE_CODE, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        // Passing the grant back with the same request code is expected to start the held
        // download.
        mArcher.onRequestPermissionsResult(mActivity, request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        down.getFuture().get(5, TimeUnit.SECONDS);
        assertTrue(external("file.bin").exists());
    }

    @Test
    public void closeCancelsDownload() throws Exception {
        // Two slow downloads to different save paths; closing only the first shows that
        // cancellation is per task.
        DownRunnable down = down("/slow.bin");
        DownRunnable other = down("/slow.bin").setSavePath("other");
        mArcher.downOperate(mActivity, down);
        mArcher.downOperate(mActivity, other);
        // Both must have received their first 1000 bytes before close, so the cancel hits an
        // active transfer.
        assertTrue(mSlowStarted.await(5, TimeUnit.SECONDS));
        mArcher.close(down);
        assertTrue(down.getFuture().isCancelled());
        // The cancel callback is expected to report -1 with the text "cancel".
        assertTrue(mEvents.contains("cancel -1 cancel"));
        // Releasing the handlers lets the other transfer finish, while the cancelled connection's
        // write fails and trips mSlowEnded.
        mSlowRelease.countDown();
        mSlowEnded.await(10, TimeUnit.SECONDS);
        other.getFuture().get(10, TimeUnit.SECONDS);
        // The untouched task gets all 8,000,000 bytes; the cancelled one leaves no final file,
        // only a shorter .downloading part.
        assertEquals(8_000_000, external("other").length());
        assertFalse(external("slow.bin").exists());
        assertTrue(external("slow.bin.downloading").length() < 8_000_000);
    }

    @Test
    public void noNetworkDropsRequests() {
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a get and a download must both be dropped before scheduling, and
        // only the download listener reports, as "failure -1 网络异常".
        shadowOf(cm).setActiveNetworkInfo(null);
        GetRunnable get = get("/get");
        mArcher.getRequest(mActivity, get);
        assertNull(get.getFuture());
        DownRunnable down = down("/file.bin");
        mArcher.downOperate(mActivity, down);
        assertNull(down.getFuture());
        assertEquals(Arrays.asList("failure -1 网络异常"), mEvents);
    }

    @Test
    public void logHandsLinesToAndroidLog() {
        Log.d("Archer", "debug line");
        Log.e("Archer", "error line");
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Archer");
        // Checking the last two items still passes when other lines were logged under the same
        // tag.
        assertEquals(android.util.Log.DEBUG, items.get(items.size() - 2).type);
        assertEquals("debug line", items.get(items.size() - 2).msg);
        assertEquals(android.util.Log.ERROR, items.get(items.size() - 1).type);
        assertEquals("error line", items.get(items.size() - 1).msg);
    }
}
